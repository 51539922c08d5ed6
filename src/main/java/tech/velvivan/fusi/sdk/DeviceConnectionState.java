package tech.velvivan.fusi.sdk;

/**
 * Connection states are plain int codes, so listeners receive these values rather than an enum
 * type.
 */
public class DeviceConnectionState {

    /// 正在连接 | @byte{CONNECTING,0x0}
    public static final int CONNECTING = 0;
    
    /// 已连接 | @byte{CONNECTED,0x1}
    public static final int CONNECTED = 1;
    
    /// 中断 | @byte{INTERRUPTED,0x2}
    public static final int INTERRUPTED = 2;
    
    /// 已断开 | @byte{DISCONNECTED,0x3}
    public static final int DISCONNECTED = 3;
    
}
