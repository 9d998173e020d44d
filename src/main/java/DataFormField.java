/*
 * Turns one data-form field element into an on-screen widget and writes the user's answer back as
 * XML. The constructor reads the field's type, var, label, desc, options and values, then builds
 * exactly one control that fits the type. Every grid method (paint, row count, resize, focus,
 * keys) forwards to that control through the same instanceof chain. toString serializes the
 * control's current state as a field element with value children, ready to join a form reply.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class DataFormField extends SelectableGrid {

  /**
   * Field kind from 1 to 10 as listed in the constructor; a caller-given type outside that range
   * behaves as text-single, since only the listed numbers get their own branch.
   */
  private int type = 0;
  /**
   * The var attribute; when empty, toString returns "" and the field is left out of the reply.
   */
  private String varName = "";
  /**
   * The single widget this field wraps; set once in the constructor and never null afterwards,
   * because the final else always assigns one.
   */
  private SelectableGrid control;
  /**
   * Only hidden fields fill this, and toString sends it back unchanged.
   */
  private String hiddenValue = "";

  public DataFormField(FormHost formHost, XmlElement xml) {
    // Passing -1 makes the type come from the XML type attribute.
    this(formHost, xml, -1);
  }

  public DataFormField(FormHost formHost, XmlElement xml, int argType) {
    super(formHost);
    Vector options = new Vector();
    Vector values = new Vector();
    LabeledValue option = null;
    String optionId = null;
    boolean checked = false;

    // Only a positive argType overrides the XML; 0 or a negative value parses the attribute.
    type = (argType > 0 ? argType : parseType(xml.getAttribute("type")));
    varName = xml.getAttribute("var");

    boolean required = xml.getChild("required").getText().equals("true");
    String label = xml.getAttribute("label");

    XmlElement desc = xml.getChild("desc");
    String hint = desc.getText();

    XmlElement optionXml = null;
    // Rewinds the child cursor so the loop below walks the children from the first one.
    xml.resetChildren();
    // Option children become label/value pairs, bare value children collect the current values,
    // and any other child is ignored.
    while ((optionXml = xml.nextChild()) != null) {
      if (optionXml.getName().equals("option")) {
        option = new LabeledValue(optionXml.getAttribute("label"), optionXml.getChild("value").getText());
        options.addElement(option);
      } else if (optionXml.getName().equals("value")) {
        values.addElement(optionXml.getText());
      }
    }
    // Single-value widgets use only the first value; with no value element they start from "".
    String value0 = (values.size() > 0 ? (String)values.elementAt(0) : "");

    // Field types: 1 boolean, 2 fixed, 3 hidden, 4 jid-multi, 5 jid-single,
    // 6 list-multi, 7 list-single, 8 text-multi, 9 text-private, 10 text-single
    if (type == 1) {
      // Only "true" or "1" starts the box checked; anything else, "" included, leaves it clear.
      boolean checked0 = value0.equals("true") || value0.equals("1");
      control = new CheckBoxItem(formHost, label, checked0);
    }
    else if (type == 2) {
      // A fixed field shows its text in bold; toString adds no value for Label controls, so it
      // sends back only the empty field element.
      control = new Label(formHost, value0, formHost.getBoldFont(), 1);
    }
    else if (type == 3) {
      // The visible control is an empty label; the value itself lives in hiddenValue.
      hiddenValue = value0;
      control = new Label(formHost, "");
    }
    else if (type == 6 || type == 4) {
      // list-multi and jid-multi share the checkable list.
      control = new MultiChoiceItem(formHost, label);
      // Options are walked backwards and each is inserted at index 0, so the final order matches
      // the XML: for A, B, C it inserts C, then B before C, then A before B.
      for (int i = options.size() - 1; i >= 0; --i) {
        option = (LabeledValue)options.elementAt(i);
        optionId = option.getId();
        checked = false;
        // An option starts checked when its id equals any one of the field's value elements.
        for (int j = values.size() - 1; j >= 0; --j) {
          if (optionId.equals((String)values.elementAt(j))) {
            checked = true;
            break;
          }
        }
        ((MultiChoiceItem)control).addCheckableOption(0, optionId, option.getDisplayName(), checked);
      }
      ((MultiChoiceItem)control).updateValue();
      // jid-multi gets an extra ">..." entry, the key that MultiChoiceItem.handleCommand
      // recognizes to ask for a new JID.
      if (type == 4) {
        ((MultiChoiceItem)control).addLabeledOption(">...", Strings.get(170) + " JID ...", ImageCache.getImage(32));
      }
      // An empty desc leaves the widget without a hint; the same test guards every setHint below.
      if (hint.length() > 0) {
        ((MultiChoiceItem)control).setHint(hint);
      }
    }
    else if (type == 7 || type == 5) {
      // list-single and jid-single share the one-choice list; options go in with the same
      // backwards insert at 0, then the option matching the first value is selected.
      control = new ChoiceItem(formHost, label);
      for (int i = options.size() - 1; i >= 0; --i) {
        option = (LabeledValue)options.elementAt(i);
        ((ChoiceItem)control).addOption(0, option.getId(), option.getDisplayName());
      }
      ((ChoiceItem)control).setSelected(value0);
      if (hint.length() > 0) {
        ((ChoiceItem)control).setHint(hint);
      }
    }
    else if (type == 8) {
      control = new TextInputField(formHost, label, value0, 0, 500, 3);
      if (hint.length() > 0) {
        ((TextInputField)control).setHint(hint);
      }
    }
    else if (type == 9) {
      control = new TextInputField(formHost, label, value0, 65536, 500);
      if (hint.length() > 0) {
        ((TextInputField)control).setHint(hint);
      }
    }
    else {
      // Any other type, including the fallback 10 that parseType returns for unknown strings,
      // becomes a plain single-line text field.
      control = new TextInputField(formHost, label, value0);
      if (hint.length() > 0) {
        ((TextInputField)control).setHint(hint);
      }
    }
  }

  /**
   * Builds "<field var='x'>" plus value elements, all escaped with Utils.escapeXml; for example a
   * checked boolean named x gives <field var='x'><value>1</value></field>.
   */
  public final String toString() {
    String str = "";
    if (varName.length() > 0) {
      String value = "";
      str = "<field var='" + Utils.escapeXml(varName) + "'>";
      // Test order matters here and in every forwarding method: MultiChoiceItem extends
      // ChoiceItem, so it must be checked before ChoiceItem or a multi-select would serialize as
      // one selected text.
      if (control instanceof TextInputField) {
        value = ((TextInputField)control).getString();
        str += "<value>" + Utils.escapeXml(value) + "</value>";
      }
      else if (control instanceof MultiChoiceItem) {
        // Writes one value per checked entry; Hashtable enumeration order is not insertion order,
        // so the values can come out in any order.
        Hashtable selectedMap = ((MultiChoiceItem)control).getSelectedMap();
        Enumeration keys = selectedMap.keys();
        while (keys.hasMoreElements()) {
          String key = (String)keys.nextElement();
          // The map also holds unchecked entries mapped to false, hence this test.
          if (((Boolean)selectedMap.get(key)).booleanValue()) {
            str += "<value>" + Utils.escapeXml(key) + "</value>";
          }
        }
      }
      else if (control instanceof ChoiceItem) {
        // A one-choice list sends the text that getSelectedText returns.
        value = ((ChoiceItem)control).getSelectedText();
        str += "<value>" + Utils.escapeXml(value) + "</value>";
      }
      else if (control instanceof CheckBoxItem) {
        // Sent as "1" or "0"; the constructor reads "1" back as checked, so a saved answer
        // round-trips.
        value = (((CheckBoxItem)control).isChecked() ? "1" : "0");
        str += "<value>" + Utils.escapeXml(value) + "</value>";
      }
      // Hidden fields send back the value they were given
      if (type == 3) {
        // Hidden fields hold a Label, which matches none of the branches above, so this is their
        // only value.
        String text = hiddenValue;
        str += "<value>" + Utils.escapeXml(text) + "</value>";
      }
      str += "</field>";
    }
    return str;
  }

  /**
   * Maps the XML type string to the numbers the constructor branches on; an empty or unknown
   * string falls back to 10, text-single.
   */
  private static int parseType(String typeValue) {
    int type = 0;
    if (typeValue.equals("boolean")) {
      type = 1;
    }
    else if (typeValue.equals("fixed")) {
      type = 2;
    }
    else if (typeValue.equals("hidden")) {
      type = 3;
    }
    else if (typeValue.equals("jid-multi")) {
      type = 4;
    }
    else if (typeValue.equals("jid-single")) {
      type = 5;
    }
    else if (typeValue.equals("list-multi")) {
      type = 6;
    }
    else if (typeValue.equals("list-single")) {
      type = 7;
    }
    else if (typeValue.equals("text-multi")) {
      type = 8;
    }
    else if (typeValue.equals("text-private")) {
      type = 9;
    }
    else {
      type = 10;
    }
    return type;
  }

  /**
   * Paints by forwarding to the wrapped control.
   */
  public final void paintCell(Graphics g, boolean focused) {
    if (control instanceof TextInputField) {
      ((TextInputField)control).paintCell(g, focused);
    }
    else if (control instanceof MultiChoiceItem) {
      // Only the multi-choice paint is wrapped, so an error there is logged and that cell is left
      // unpainted instead of breaking the whole form's paint.
      try {
      ((MultiChoiceItem)control).paintCell(g, focused);
      } catch (Throwable err) {
        Utils.logError(err);
      }
    }
    else if (control instanceof ChoiceItem) {
      ((ChoiceItem)control).paintCell(g, focused);
    }
    else if (control instanceof Label) {
      ((Label)control).paintCell(g, focused);
    }
    else if (control instanceof CheckBoxItem) {
      ((CheckBoxItem)control).paintCell(g, focused);
    }
  }

  /**
   * Returns the wrapped control's row count; 0 only if the control matched none of the known
   * classes.
   */
  public final int getRowCount() {
    if (control instanceof TextInputField) {
      return ((TextInputField)control).getRowCount();
    }
    else if (control instanceof MultiChoiceItem) {
      return ((MultiChoiceItem)control).getRowCount();
    }
    else if (control instanceof ChoiceItem) {
      return ((ChoiceItem)control).getRowCount();
    }
    else if (control instanceof Label) {
      return ((Label)control).getRowCount();
    }
    else if (control instanceof CheckBoxItem) {
      return ((CheckBoxItem)control).getRowCount();
    }
    return 0;
  }

  /**
   * Passes the new cell size straight to the wrapped control.
   */
  public final void resize(int width, int height) {
    if (control instanceof TextInputField) {
      ((TextInputField)control).resize(width, height);
    }
    else if (control instanceof MultiChoiceItem) {
      ((MultiChoiceItem)control).resize(width, height);
    }
    else if (control instanceof ChoiceItem) {
      ((ChoiceItem)control).resize(width, height);
    }
    else if (control instanceof Label) {
      ((Label)control).resize(width, height);
    }
    else if (control instanceof CheckBoxItem) {
      ((CheckBoxItem)control).resize(width, height);
    }
  }

  /**
   * Focus arriving at the field is handed on with the same index and direction.
   */
  public final void selectCell(int index, int direction) {
    if (control instanceof TextInputField) {
      ((TextInputField)control).selectCell(index, direction);
    }
    else if (control instanceof MultiChoiceItem) {
      ((MultiChoiceItem)control).selectCell(index, direction);
    }
    else if (control instanceof ChoiceItem) {
      ((ChoiceItem)control).selectCell(index, direction);
    }
    else if (control instanceof Label) {
      ((Label)control).selectCell(index, direction);
    }
    else if (control instanceof CheckBoxItem) {
      ((CheckBoxItem)control).selectCell(index, direction);
    }
  }

  /**
   * Activation is forwarded unchanged, so checkboxes, lists and text fields keep their own
   * behaviour inside a form.
   */
  public final void activateCell(int index, int direction) {
    if (control instanceof TextInputField) {
      ((TextInputField)control).activateCell(index, direction);
    }
    else if (control instanceof MultiChoiceItem) {
      ((MultiChoiceItem)control).activateCell(index, direction);
    }
    else if (control instanceof ChoiceItem) {
      ((ChoiceItem)control).activateCell(index, direction);
    }
    else if (control instanceof Label) {
      ((Label)control).activateCell(index, direction);
    }
    else if (control instanceof CheckBoxItem) {
      ((CheckBoxItem)control).activateCell(index, direction);
    }
  }

  /**
   * Focus leaving the field is forwarded together with the index of the next subitem.
   */
  public final void deselectCell(int index, int nextSubitemIndex) {
    if (control instanceof TextInputField) {
      ((TextInputField)control).deselectCell(index, nextSubitemIndex);
    }
    else if (control instanceof MultiChoiceItem) {
      ((MultiChoiceItem)control).deselectCell(index, nextSubitemIndex);
    }
    else if (control instanceof ChoiceItem) {
      ((ChoiceItem)control).deselectCell(index, nextSubitemIndex);
    }
    else if (control instanceof Label) {
      ((Label)control).deselectCell(index, nextSubitemIndex);
    }
    else if (control instanceof CheckBoxItem) {
      ((CheckBoxItem)control).deselectCell(index, nextSubitemIndex);
    }
  }

  /**
   * Soft-key presses go to the wrapped control, which owns its menus.
   */
  public final void handleSoftKey(int key) {
    if (control instanceof TextInputField) {
      ((TextInputField)control).handleSoftKey(key);
    }
    else if (control instanceof MultiChoiceItem) {
      ((MultiChoiceItem)control).handleSoftKey(key);
    }
    else if (control instanceof ChoiceItem) {
      ((ChoiceItem)control).handleSoftKey(key);
    }
    else if (control instanceof Label) {
      ((Label)control).handleSoftKey(key);
    }
    else if (control instanceof CheckBoxItem) {
      ((CheckBoxItem)control).handleSoftKey(key);
    }
  }

  /**
   * Key presses are forwarded as raw key codes.
   */
  public final void handleKeyCode(int keyCode) {
    if (control instanceof TextInputField) {
      ((TextInputField)control).handleKeyCode(keyCode);
    }
    else if (control instanceof MultiChoiceItem) {
      ((MultiChoiceItem)control).handleKeyCode(keyCode);
    }
    else if (control instanceof ChoiceItem) {
      ((ChoiceItem)control).handleKeyCode(keyCode);
    }
    else if (control instanceof Label) {
      ((Label)control).handleKeyCode(keyCode);
    }
    else if (control instanceof CheckBoxItem) {
      ((CheckBoxItem)control).handleKeyCode(keyCode);
    }
  }

  /**
   * Key releases are forwarded the same way, so controls that track held keys see both press and
   * release.
   */
  public final void onKeyRelease(int keyCode) {
    if (control instanceof TextInputField) {
      ((TextInputField)control).onKeyRelease(keyCode);
    }
    else if (control instanceof MultiChoiceItem) {
      ((MultiChoiceItem)control).onKeyRelease(keyCode);
    }
    else if (control instanceof ChoiceItem) {
      ((ChoiceItem)control).onKeyRelease(keyCode);
    }
    else if (control instanceof Label) {
      ((Label)control).onKeyRelease(keyCode);
    }
    else if (control instanceof CheckBoxItem) {
      ((CheckBoxItem)control).onKeyRelease(keyCode);
    }
  }
}
