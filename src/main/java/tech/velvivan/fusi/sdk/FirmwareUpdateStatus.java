/*
 * Defines the OTA status codes and a value object for one progress report. Negative codes from -1
 * to -13 are errors, and codes 0 to 4 are stages running from begin to complete.
 * FusiOTAMessageFactory maps a code either to an error or to an instance of this class that
 * carries the stage, a text message and a progress value. The constructor keeps whatever it is
 * given and does no range check.
 */
package tech.velvivan.fusi.sdk;

public class FirmwareUpdateStatus {


    /// 连接超时 | @byte{ERROR_CONNECTION_TIMEOUT,-0x1}
    public static final int ERROR_CONNECTION_TIMEOUT = -1;

    /// 电量低 | @byte{ERROR_BATTERY_LOW,-0x2}
    public static final int ERROR_BATTERY_LOW = -2;

    /// OTA 模式未开启 | @byte{ERROR_OTA_DISABLED,-0x3}
    public static final int ERROR_OTA_DISABLED = -3;

    /// AP 模式下不允许更新 | @byte{ERROR_OTA_AP_NOT_ALLOWED,-0x4}
    public static final int ERROR_OTA_AP_NOT_ALLOWED = -4;

    /// OTA 命令错误 | @byte{ERROR_OTA_CMD,-0x5}
    public static final int ERROR_OTA_CMD = -5;

    /// OTA 参数错误 | @byte{ERROR_OTA_PARAM,-0x6}
    public static final int ERROR_OTA_PARAM = -6;

    /// 固件校验错误 | @byte{ERROR_OTA_CRC,-0x7}
    public static final int ERROR_OTA_CRC = -7;

    /// 接受数据包格式错误 | @byte{ERROR_PACKET_PARSING,-0x8}
    public static final int ERROR_PACKET_PARSING = -8;

    /// 未知错误 | @byte{ERROR_FW_INFO_OTHER,-0x9}
    public static final int ERROR_FW_INFO_OTHER = -9;

    /// 新固件信息不符合要求 | @byte{ERROR_FW_INFO,-0xa}
    public static final int ERROR_FW_INFO = -10;

    /// 未知固件错误 | @byte{ERROR_FW_DATA_OTHER,-0xb}
    public static final int ERROR_FW_DATA_OTHER = -11;

    /// 固件损坏 | @byte{ERROR_FW_DATA,-0xc}
    public static final int ERROR_FW_DATA = -12;

    /// 未知错误 | @byte{ERROR_FW_GENERAL,-0xd}
    public static final int ERROR_FW_GENERAL = -13;


    /// 开始更新固件 | @byte{OTA_BEGIN,0x0}
    public static final int OTA_BEGIN = 0;

    /// 准备 OTA 模式 | @byte{OTA_PREPARING,0x1}
    public static final int OTA_PREPARING = 1;

    /// 检查新固件信息 | @byte{OTA_CHECKING_FIRMWARE_INFO,0x2}
    public static final int OTA_CHECKING_FIRMWARE_INFO = 2;

    /// 传输固件数据 | @byte{OTA_TRANSMITTING_FIRMWARE_DATA,0x3}
    public static final int OTA_TRANSMITTING_FIRMWARE_DATA = 3;

    /// 固件更新完成 | @byte{OTA_COMPLETE,0x4}
    public static final int OTA_COMPLETE = 4;

    /**
     * When FusiOTAMessageFactory builds the object, this is one of OTA_BEGIN through OTA_COMPLETE,
     * because that factory returns null for every other code.
     */
    private final int stage;
    private final String message;
    /**
     * Copied unchanged from the caller of getFirmwareUpdateStatus; no bound or unit is enforced
     * here.
     */
    private final int progress;

    public FirmwareUpdateStatus(int stage, String message, int progress) {
        this.stage = stage;
        this.message = message;
        this.progress = progress;
    }

    public int getStage() {
        return stage;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }
}
