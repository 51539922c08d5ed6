/*
 * Integer result codes returned to Flutter by connect.
 */
package tech.velvivan.flutter_wifi

enum class ConnectWifiResult(val code: Int) {

  Success(0),
  Fail(1),
  AutoSwitchAfterSuc(2), // 可能因为自动切换到 其他链接过的wifi而成功
  EnableWifiFail(3),
  TimeOut(4),

}
