/**
 * Holds one account's sign-in fields, each starting as an empty string.
 */
final class AccountInfo {

  String username = "";
  String password = "";
  String server = "";
  String resource = "";
  String nickname = "";
}
