package tech.velvivan.fusi.sdk;

/**
 * Station modes are int codes, and APSTA (2) combines both of the other modes.
 */
public class DeviceStationMode {

    /// AP 模式 | @byte{AP,0x0}
    public static final int AP = 0;
    
    /// STA 模式 | @byte{STA,0x1}
    public static final int STA = 1;
    
    /// AP + STA 模式 | @byte{APSTA,0x2}
    public static final int APSTA = 2;
    
}
