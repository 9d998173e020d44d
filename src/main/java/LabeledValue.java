/**
 * Pairs an id with a display name, falling back to the id when the given name is empty.
 */
final class LabeledValue
{
  private String id;
  private String displayName;
  
  public LabeledValue(String displayName, String id)
  {
    this.id = id;
    this.displayName = (displayName.length() > 0 ? displayName : id);
  }
  
  public final String getDisplayName()
  {
    return this.displayName;
  }
  
  public final String getId()
  {
    return this.id;
  }
}
