/*
 * Turns raw OTA status integers into the SDK's callback objects. Error codes become a
 * FusiHeadbandError with an English message, and stage codes become a FirmwareUpdateStatus. Both
 * methods are static and keep no state, and both keep the incoming code in the result so listeners
 * can switch on it.
 */
package tech.velvivan.fusi.sdk;

public class FusiOTAMessageFactory {

    /**
     * Maps an error status to a fixed message and keeps the status as the error's code; for
     * example, -2 yields code -2 with "Battery is too low".
     */
    protected static FusiHeadbandError getFirmwareUpdateError(int otaStatus) {
        String errorMessage;

        switch (otaStatus){

            case FirmwareUpdateStatus.ERROR_CONNECTION_TIMEOUT : errorMessage = "OTA update connection timeout"; break;
            case FirmwareUpdateStatus.ERROR_BATTERY_LOW : errorMessage = "Battery is too low"; break;
            case FirmwareUpdateStatus.ERROR_OTA_DISABLED : errorMessage = "OTA mode is disabled"; break;
            case FirmwareUpdateStatus.ERROR_OTA_AP_NOT_ALLOWED : errorMessage = "OTA update is not allowed under AP mode"; break;
            case FirmwareUpdateStatus.ERROR_OTA_CMD : errorMessage = "OTA command error"; break;
            case FirmwareUpdateStatus.ERROR_OTA_PARAM : errorMessage = "OTA parameter error"; break;
            case FirmwareUpdateStatus.ERROR_OTA_CRC : errorMessage = "OTA crc validation error"; break;

            case FirmwareUpdateStatus.ERROR_PACKET_PARSING : errorMessage = "OTA packet parsing error"; break;
            case FirmwareUpdateStatus.ERROR_FW_INFO_OTHER : errorMessage = "Firmware information unknown error"; break;
            case FirmwareUpdateStatus.ERROR_FW_INFO : errorMessage = "Firmware information error"; break;
            case FirmwareUpdateStatus.ERROR_FW_DATA_OTHER : errorMessage = "Firmware data unknown error"; break;
            case FirmwareUpdateStatus.ERROR_FW_DATA : errorMessage = "Firmware data error"; break;

            // Any code with no case here keeps its number but gets a generic message; it returns
            // early because errorMessage is never assigned on this path.
            default: return new FusiHeadbandError(otaStatus, "FusiHeadbandUnknownError");
        }
        return new FusiHeadbandError(otaStatus, errorMessage);
    }

    /**
     * Builds a report only for stage codes 0 to 4 and passes progress through untouched; callers
     * must handle the null it returns for any other code, which includes every error code.
     */
    protected static FirmwareUpdateStatus getFirmwareUpdateStatus(int otaStatus, int progress) {
        String updateStatus;
        switch (otaStatus){
            case FirmwareUpdateStatus.OTA_BEGIN : updateStatus = "Firmware update begin:"; break;
            case FirmwareUpdateStatus.OTA_PREPARING : updateStatus = "Firmware update entering OTA mode"; break;
            case FirmwareUpdateStatus.OTA_CHECKING_FIRMWARE_INFO : updateStatus = "Validating new firmware information"; break;
            case FirmwareUpdateStatus.OTA_TRANSMITTING_FIRMWARE_DATA : updateStatus = "Transmitting firmware data"; break;
            case FirmwareUpdateStatus.OTA_COMPLETE : updateStatus = "Complete"; break;
            default: return null;
        }
        return new FirmwareUpdateStatus(otaStatus, updateStatus, progress);
    }
}
