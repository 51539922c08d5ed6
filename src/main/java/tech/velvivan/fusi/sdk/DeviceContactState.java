/*
 * Contact states as plain int constants from 0 to 2; callers pass and compare raw ints, so no
 * range check is made.
 */
package tech.velvivan.fusi.sdk;

public class DeviceContactState {

    /// 接触 | @byte{CONTACT,0x0}
    public static final int CONTACT = 0;
    
    /// 无接触 | @byte{NO_CONTACT,0x1}
    public static final int NO_CONTACT = 1;
    
    /// 正在检查接触状态 | @byte{CHECKING_CONTACT_STATE,0x2}
    public static final int CHECKING_CONTACT_STATE = 2;
    
}
