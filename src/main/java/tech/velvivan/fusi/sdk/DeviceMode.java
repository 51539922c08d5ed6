package tech.velvivan.fusi.sdk;

/**
 * Device modes are plain int codes that start at 0 for normal EEG running.
 */
public class DeviceMode {

    /// 正常运行模式 | @byte{EEG,0x0}
    public static final int EEG = 0;
    
    /// 阻抗测试 REF 模式 | @byte{IMPEDANCE_TEST_REF,0x1}
    public static final int IMPEDANCE_TEST_REF = 1;
    
    /// 阻抗测试 RLD 模式 | @byte{IMPEDANCE_TEST_RLD,0x2}
    public static final int IMPEDANCE_TEST_RLD = 2;
    
}
