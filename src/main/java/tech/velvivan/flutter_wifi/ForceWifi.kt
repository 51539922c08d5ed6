package tech.velvivan.flutter_wifi

/**
 * These numbers are what the Dart side receives, so changing them changes the channel contract.
 */
enum class ForceWifi(val code: Int) {
    Success(0), // bindProcessToNetwork returned true
    NetworkInvalid(1), // bindProcessToNetwork returned false
    Timeout(2), // connectivityManager.requestNetwork timeout
}
