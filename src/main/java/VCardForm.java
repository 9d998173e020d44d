/*
 * Shows a vCard element as a form and turns the edited fields back into vCard XML. The constructor
 * passes each vCard value to addField with a fixed index: mode 0 gives read-only labels for
 * non-empty values, and other modes give text fields whose handles are kept in fieldHandles.
 * toVCard reads those handles through getField to build the XML. Command 255 goes back, and 254,
 * added only outside mode 0, passes mode to the handler.
 */
import javax.microedition.lcdui.Display;

final class VCardForm extends BaseScreen
{
  /**
   * Gets mode as the command id when 254 is chosen.
   */
  private ActionHandler     handler;
  private int               mode;
  private int[]             fieldHandles;

  public VCardForm(Display display, ActionHandler handler, int mode, XmlElement mVCard)
  {
    super(display);

    setScrollable(true);
    setTitle(Strings.get(278));
    // One slot per field index, 1 to 23. -1 marks a field that was never added as an editable
    // field, and getField reads such a field as empty text.
    fieldHandles = new int[24];
    for (int i = 0; i < fieldHandles.length; i++)
    {
      fieldHandles[i] = -1;
    }
    this.handler = handler;
    this.mode = mode;
    addCommand(255, 1, 2);
    // Mode 0 gets no 254 command and is marked modal instead.
    if (mode != 0)
    {
      addCommand(254, 6, 1);
    }
    else
    {
      content.modalScreen = true;
    }

    // Fields added only in mode 0 never get a handle, and toVCard writes only fields that every
    // mode adds; e.g. in mode 1 index 1 stays -1, and FN is rebuilt from fields 2 and 3.
    if (this.mode == 0)
    {
      addField(Strings.get(261),
               mVCard.getChild("FN").getText(),
               1);
    }
    addField(Strings.get(422),
             mVCard.getChild("N").getChild("GIVEN").getText(),
             2);
    addField(Strings.get(423),
             mVCard.getChild("N").getChild("FAMILY").getText(),
             3);
    if (this.mode == 0)
    {
      addField(Strings.get(262),
               mVCard.getChild("NICKNAME").getText(),
               23);
    }
    addField(Strings.get(263),
             mVCard.getChild("BDAY").getText(),
             4);
    addField(Strings.get(426),
             mVCard.getChild("X-GENDER").getText(),
             5);
    addField(Strings.get(427),
             mVCard.getChild("X-LANG").getText(),
             6);
    if (this.mode == 0)
    {
      addField(Strings.get(264),
               mVCard.getChild("ADR").getChild("STREET").getText(),
               7);
    }
    if (this.mode == 0)
    {
      addField(Strings.get(265),
               mVCard.getChild("ADR").getChild("EXTADR").getText(),
               8);
    }
    addField(Strings.get(266),
             mVCard.getChild("ADR").getChild("LOCALITY").getText(),
             9);
    addField(Strings.get(267),
             mVCard.getChild("ADR").getChild("REGION").getText(),
             10);
    if (this.mode == 0)
    {
      addField(Strings.get(268),
               mVCard.getChild("ADR").getChild("PCODE").getText(),
               11);
    }
    addField(Strings.get(269), mVCard.getChild("ADR").getChild("CTRY").getText(),
             12);
    if (this.mode == 0)
    {
      addField(Strings.get(270),
               mVCard.getChild("ORG").getChild("ORGNAME").getText(),
               13);
    }
    if (this.mode == 0)
    {
      addField(Strings.get(271),
               mVCard.getChild("ORG").getChild("ORGUNIT").getText(),
               14);
    }
    if (this.mode == 0)
    {
      addField(Strings.get(272),
               mVCard.getChild("TITLE").getText(),
               15);
    }
    if (this.mode == 0)
    {
      addField(Strings.get(273),
               mVCard.getChild("ROLE").getText(),
               15);
    }
    // resetChildren restarts the child iteration so that nextChild visits every child. Each TEL
    // takes the first type found among CELL, HOME and X-SIP, and a type counts as found when the
    // returned child has a non-empty name.
    mVCard.resetChildren();
    XmlElement t;
    while ((t = mVCard.nextChild()) != null)
    {
      if (t.getName().equals("TEL") == true)
      {
        // Several CELL entries each get a field, but fieldHandles[17] keeps only the last one, so
        // toVCard writes only that number; HOME behaves the same way.
        if (t.getChild("CELL").getName().length() > 0)
        {
          addField(Strings.get(428),
                   t.getChild("NUMBER").getText(),
                   17);
        }
        else if (t.getChild("HOME").getName().length() > 0)
        {
          addField(Strings.get(425),
                   t.getChild("NUMBER").getText(),
                   18);
        }
        else if (t.getChild("X-SIP").getName().length() > 0 &&
                 this.mode == 0)
        {
          addField(Strings.get(424),
                           t.getChild("NUMBER").getText(),
                           19);
        }
      }
    }
    addField(Strings.get(275),
             mVCard.getChild("EMAIL").getChild("USERID").getText(),
             20);
    addField(Strings.get(276),
             mVCard.getChild("URL").getText(),
             21);
    addField(Strings.get(277),
             mVCard.getChild("DESC").getText(),
             22);
    setFocus(0);
  }

  /**
   * Returns the text of the field stored for index, or empty text when there is no handle, when
   * the item is not a TextInputField, or when reading throws; a throw is logged and not passed on.
   */
  private String getField(int index)
  {
    String                 text = "";

    try
    {
      if (fieldHandles[index] >= 0)
      {
        if (content.getItem(fieldHandles[index]) instanceof TextInputField)
        {
          text = ((TextInputField)content.getItem(fieldHandles[index])).getString();
        }
      }
    }
    catch (Throwable t)
    {
      Utils.logError(t, "VCardForm::getField(" + index + ")");
    }
    return text;
  }

  /**
   * In mode 0 a label reads name, a space and value. Otherwise the handle that append returns is
   * stored, so a repeated index keeps only the latest field.
   */
  private void addField(String name, String value, int index)
  {
    int                     h;

    // Mode 0 shows read-only labels and skips empty values; other modes add editable fields
    if (mode != 0 || value.length() > 0)
    {
      if (mode == 0)
      {
        append(new Label(this,
                           name + " " + value,
                           0,
                           false));
      }
      else
      {
        h = append(new TextInputField(this, name, value));
        fieldHandles[index] = h;
      }
    }
  }

  public final void handleCommand(int id)
  {
    if (id == 255)
    {
      goBack();
    }
    else if (id == 254)
    {
      handler.handleCommand(mode);
    }
    else
    {
      super.handleCommand(id);
    }
  }

  /**
   * Builds the XML by concatenation, escaping each value. Missing fields give empty elements
   * instead of being left out; e.g. given name Ann with no family name gives FN "Ann " with a
   * trailing space, GIVEN Ann and an empty FAMILY.
   */
  public final String toVCard()
  {
    String                 v = "";

    v += "<vCard xmlns='vcard-temp'>";
    v += "<FN>";
    v += Utils.escapeXml(getField(2));
    v += " ";
    v += Utils.escapeXml(getField(3));
    v += "</FN>";
    v += "<N>";
    v += "<GIVEN>";
    v += Utils.escapeXml(getField(2));
    v += "</GIVEN>";
    v += "<FAMILY>";
    v += Utils.escapeXml(getField(3));
    v += "</FAMILY>";
    v += "</N>";
    v += "<BDAY>";
    v += Utils.escapeXml(getField(4));
    v += "</BDAY>";
    v += "<X-GENDER>";
    v += Utils.escapeXml(getField(5));
    v += "</X-GENDER>";
    v += "<X-LANG>";
    v += Utils.escapeXml(getField(6));
    v += "</X-LANG>";
    v += "<ADR>";
    v += "<LOCALITY>";
    v += Utils.escapeXml(getField(9));
    v += "</LOCALITY>";
    v += "<REGION>";
    v += Utils.escapeXml(getField(10));
    v += "</REGION>";
    v += "<CTRY>";
    v += Utils.escapeXml(getField(12));
    v += "</CTRY>";
    v += "</ADR>";

    // Both TEL elements are always written, even with empty numbers, and each number goes through
    // Utils.toPhoneNumber before escaping.
    v += "<TEL>";
    v += "<NUMBER>";
    v += Utils.escapeXml(Utils.toPhoneNumber(getField(17)));
    v += "</NUMBER>";
    v += "<CELL/>";
    v += "</TEL>";

    v += "<TEL>";
    v += "<NUMBER>";
    v += Utils.escapeXml(Utils.toPhoneNumber(getField(18)));
    v += "</NUMBER>";
    v += "<HOME/>";
    v += "</TEL>";

    v += "<EMAIL>";
    v += "<USERID>";
    v += Utils.escapeXml(getField(20));
    v += "</USERID>";
    v += "</EMAIL>";

    v += "<URL>";
    v += Utils.escapeXml(getField(21));
    v += "</URL>";

    v += "<DESC>";
    v += Utils.escapeXml(getField(22));
    v += "</DESC>";

    v += "</vCard>";    
    
    return v;
  }
}
