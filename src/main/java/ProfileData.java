/*
 * Plain holder for one profile's fields; the strings start empty and params starts as an empty
 * table.
 */
import java.util.Hashtable;

final class ProfileData{
  String name = "";
  String title = "";
  String url = "";
  String description = "";
  boolean enabled;
  boolean visible;
  Hashtable params = new Hashtable();
  String tag = "";
  long timestamp = 0;
  byte flags = 0;
  byte level = 0;
}
