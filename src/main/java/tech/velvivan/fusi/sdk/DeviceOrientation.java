package tech.velvivan.fusi.sdk;

/**
 * Orientation codes run from 0 to 6, and 0 means the orientation has not been detected. A listener
 * may receive any of these values.
 */
public class DeviceOrientation {

    /// 未检测到 | @byte{UNKNOWN,0x0}
    public static final int UNKNOWN = 0;
    
    /// 咬合上方 朝上 | @byte{BOTTOM_UP,0x1}
    public static final int BOTTOM_UP = 1;
    
    /// 甲面朝上 竖直 | @byte{LEFT_ARM_END_UP,0x2}
    public static final int LEFT_ARM_END_UP = 2;
    
    /// 甲面朝下 竖直 | @byte{LEFT_ARM_END_DOWN,0x3}
    public static final int LEFT_ARM_END_DOWN = 3;
    
    /// 铝箔面 朝上 | @byte{TOP_UP,0x4}
    public static final int TOP_UP = 4;
    
    /// 咬合朝右 竖直，佩戴者正面，铝箔面朝后 | @byte{LEFT_FACE_UP,0x5}
    public static final int LEFT_FACE_UP = 5;
    
    /// 咬合朝左 竖直，佩戴者正面，铝箔面朝后 | @byte{LEFT_FACE_DOWN,0x6}
    public static final int LEFT_FACE_DOWN = 6;
    
}
