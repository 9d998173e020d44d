import javax.microedition.lcdui.Display;

/**
 * Edits working copies of Settings fields. Command 255 writes them back and saves, 254 leaves
 * without saving, and 253 rebuilds the form when an option that controls other options changes.
 */
final class SettingsForm extends BaseScreen
{
  private ChoiceItem       addressChoice;
  private ChoiceItem       phoneChoice;
  private ChoiceItem       secondaryPhoneChoice;
  private ChoiceItem       tertiaryPhoneChoice;
//#if IMPS
  private CheckBoxItem     sipCheck;
//#endif
  private CheckBoxItem     nameCheck;
  private CheckBoxItem     emailCheck;
  private CheckBoxItem     phoneCheck;
  private CheckBoxItem     hideNameCheck;
  private CheckBoxItem     hideNickCheck;
  private CheckBoxItem     exportCheck;
  private CheckBoxItem     ringCheck;
  private CheckBoxItem     sortCheck;
  private boolean          hideName;
  private boolean          hideNick;
  private int              addressType;
//#if IMPS
  private boolean          sipEnabled;
//#endif
  private boolean          nameEnabled;
  private boolean          phoneEnabled;
  private int              phoneType;
  private int              secondaryPhoneType;
  private int              tertiaryPhoneType;
  private boolean          emailEnabled;
  private boolean          ringEnabled;
  private boolean          exportEnabled;
  private boolean          sortEnabled;

  public SettingsForm(Display display)
  {
    super(display);

    setTitle(Strings.get(377));

    addCommand(255, 6, 1);
    addCommand(254, 4, 2);
    // Each working copy pairs with a Settings field of a different name. handleCommand writes back
    // using the same pairing, so both lists must change together.
    hideName = Settings.fullScreen;
    hideNick = Settings.swapButtons;
    addressType = Settings.inputMode;
//#if IMPS
    sipEnabled = Settings.keypadNavigation;
//#endif
    nameEnabled = Settings.cursorBlinking;
    phoneEnabled = Settings.inlineT9Input;
    phoneType = Settings.switchCaseKey;
    secondaryPhoneType = Settings.menuEditKey;
    tertiaryPhoneType = Settings.spaceKey;
    emailEnabled = Settings.keyTraverse;
    ringEnabled = Settings.hideEditBox;
    exportEnabled = Settings.showTabs;
    sortEnabled = Settings.additionalImages;
    buildForm();
    setFocus(0);
  }

  /**
   * Copies the current item states into the working copies. An item is null when buildForm did not
   * show it, and its copy then keeps its previous value.
   */
  private void saveSettings()
  {
    if (hideNameCheck != null)
    {
      hideName = hideNameCheck.isChecked();
    }
    if (hideNickCheck != null)
    {
      hideNick = hideNickCheck.isChecked();
    }
    if (exportCheck != null)
    {
      exportEnabled = exportCheck.isChecked();
    }
    if (sortCheck != null) 
    {
      sortEnabled = sortCheck.isChecked();
    }
    if (addressChoice != null)
    {
      // Options are matched by their displayed text. The mapping is not in display order: 351
      // gives 1, 352 gives 3 and 353 gives 2, as in the switch in buildForm. If no text matches,
      // addressType is unchanged.
      if (addressChoice.getSelectedText().equals(Strings.get(351)) == true)
      {
        addressType = 1;
      }
      else if (addressChoice.getSelectedText().equals(Strings.get(352)) == true)
      {
        addressType = 3;
      }
      else if (addressChoice.getSelectedText().equals(Strings.get(353)) == true)
      {
        addressType = 2;
      }
    }
    if (nameCheck != null)
    {
      nameEnabled = nameCheck.isChecked();
    }
    if (ringCheck != null)
    {
      ringEnabled = ringCheck.isChecked();
    }
    if (phoneChoice != null)
    {
      // Five option texts map to five stored codes. The same table is repeated for the secondary
      // choice and in buildForm, so every copy must stay in step.
      if (phoneChoice.getSelectedText().equals(Strings.get(361)) == true)
      {
        phoneType = 35;
      }
      else if (phoneChoice.getSelectedText().equals(Strings.get(362)) == true)
      {
        phoneType = 42;
      }
      else if (phoneChoice.getSelectedText().equals(Strings.get(363)) == true)
      {
        phoneType = 48;
      }
      else if (phoneChoice.getSelectedText().equals(Strings.get(364)) == true)
      {
        phoneType = -100035;
      }
      else if (phoneChoice.getSelectedText().equals(Strings.get(365)) == true)
      {
        phoneType = -100042;
      }
    }
    if (secondaryPhoneChoice != null)
    {
      if (secondaryPhoneChoice.getSelectedText().equals(Strings.get(361)) == true)
      {
        secondaryPhoneType = 35;
      }
      else if (secondaryPhoneChoice.getSelectedText().equals(Strings.get(362)) == true)
      {
        secondaryPhoneType = 42;
      }
      else if (secondaryPhoneChoice.getSelectedText().equals(Strings.get(363)) == true)
      {
        secondaryPhoneType = 48;
      }
      else if (secondaryPhoneChoice.getSelectedText().equals(Strings.get(364)) == true)
      {
        secondaryPhoneType = -100035;
      }
      else if (secondaryPhoneChoice.getSelectedText().equals(Strings.get(365)) == true)
      {
        secondaryPhoneType = -100042;
      }
    }
    if (tertiaryPhoneChoice != null)
    {
      // The tertiary choice offers only the first three options, so only three of the codes can be
      // stored here.
      if (tertiaryPhoneChoice.getSelectedText().equals(Strings.get(361)) == true)
      {
        tertiaryPhoneType = 35;
      }
      else if (tertiaryPhoneChoice.getSelectedText().equals(Strings.get(362)) == true)
      {
        tertiaryPhoneType = 42;
      }
      else if (tertiaryPhoneChoice.getSelectedText().equals(Strings.get(363)) == true)
      {
        tertiaryPhoneType = 48;
      }
    }
    if (phoneCheck != null)
    {
      phoneEnabled = phoneCheck.isChecked();
    }
    if (emailCheck != null)
    {
      emailEnabled = emailCheck.isChecked();
    }
//#if IMPS
    if (sipCheck != null)
    {
      sipEnabled = sipCheck.isChecked();
    }
//#endif
  }

  /**
   * Appends items according to the working copies. Items hidden by a controlling option are set to
   * null, so saveSettings skips them.
   */
  private void buildForm()
  {
    // phoneEnabled forces hideName off before its check box is built, so the hideNick check box is
    // then always shown.
    if (phoneEnabled == true)
    {
      hideName = false;
    }

    hideNameCheck = new CheckBoxItem(this,
                                                 Strings.get(349),
                                                 hideName);
    // Toggling this item, addressChoice or phoneCheck sends 253, which rebuilds the form.
    hideNameCheck.setValue(12, 253);
    append(hideNameCheck);

    if (hideName)
    {
      hideNickCheck = null;
    }
    else
    {
      hideNickCheck = new CheckBoxItem(this,
                                                   Strings.get(355),
                                                   hideNick);
      append(hideNickCheck);
    }

    sortCheck = new CheckBoxItem(this,
                                             Strings.get(414),
                                             sortEnabled);

    append(sortCheck);

    addressChoice = new ChoiceItem(this, Strings.get(350));
    addressChoice.addOption(Strings.get(351),
                    ImageCache.getImage(32));
    addressChoice.addOption(Strings.get(352),
                    ImageCache.getImage(32));
    addressChoice.addOption(Strings.get(353),
                    ImageCache.getImage(32));
    // There is no default branch, so a stored value outside 1 to 3 makes no explicit selection
    // here. The phone switches below behave the same way.
    switch (addressType)
    {
      case 1:
        addressChoice.setSelected(Strings.get(351));
        break;
      case 2:
        addressChoice.setSelected(Strings.get(353));
        break;
      case 3:
        addressChoice.setSelected(Strings.get(352));
        break;
    }
    addressChoice.setValue(12, 253);
    append(addressChoice);

    // Address type 1 hides the name option. Only type 3 shows the three phone choices.
    if (addressType != 1)
    {
      nameCheck = new CheckBoxItem(this,
                                                Strings.get(368),
                                                nameEnabled);
      append(nameCheck);
    }
    else
    {
      nameCheck = null;
    }

    ringCheck = new CheckBoxItem(this,
                                             Strings.get(381),
                                             ringEnabled);
    append(ringCheck);

    if (addressType == 3)
    {
      phoneChoice = new ChoiceItem(this,
                                               Strings.get(358));
      phoneChoice.addOption(Strings.get(361),
                    ImageCache.getImage(32));
      phoneChoice.addOption(Strings.get(362),
                    ImageCache.getImage(32));
      phoneChoice.addOption(Strings.get(363),
                    ImageCache.getImage(32));
      phoneChoice.addOption(Strings.get(364),
                    ImageCache.getImage(32));
      phoneChoice.addOption(Strings.get(365),
                    ImageCache.getImage(32));
      switch (phoneType)
      {
        case 35:
          phoneChoice.setSelected(Strings.get(361));
          break;
        case 42:
          phoneChoice.setSelected(Strings.get(362));
          break;
        case 48:
          phoneChoice.setSelected(Strings.get(363));
          break;
        case -100035:
          phoneChoice.setSelected(Strings.get(364));
          break;
        case -100042:
          phoneChoice.setSelected(Strings.get(365));
          break;
      }
      append(phoneChoice);
  
      secondaryPhoneChoice = new ChoiceItem(this,
                                                        Strings.get(359));
      secondaryPhoneChoice.addOption(Strings.get(361),
                             ImageCache.getImage(32));
      secondaryPhoneChoice.addOption(Strings.get(362),
                             ImageCache.getImage(32));
      secondaryPhoneChoice.addOption(Strings.get(363),
                             ImageCache.getImage(32));
      secondaryPhoneChoice.addOption(Strings.get(364),
                             ImageCache.getImage(32));
      secondaryPhoneChoice.addOption(Strings.get(365),
                             ImageCache.getImage(32));
      switch (secondaryPhoneType)
      {
        case 35:
          secondaryPhoneChoice.setSelected(Strings.get(361));
          break;
        case 42:
          secondaryPhoneChoice.setSelected(Strings.get(362));
          break;
        case 48:
          secondaryPhoneChoice.setSelected(Strings.get(363));
          break;
        case -100035:
          secondaryPhoneChoice.setSelected(Strings.get(364));
          break;
        case -100042:
          secondaryPhoneChoice.setSelected(Strings.get(365));
          break;
      }
      append(secondaryPhoneChoice);
  
      tertiaryPhoneChoice = new ChoiceItem(this,
                                                       Strings.get(360));
      tertiaryPhoneChoice.addOption(Strings.get(361),
                            ImageCache.getImage(32));
      tertiaryPhoneChoice.addOption(Strings.get(362),
                            ImageCache.getImage(32));
      tertiaryPhoneChoice.addOption(Strings.get(363),
                            ImageCache.getImage(32));
      switch (tertiaryPhoneType)
      {
        case 35:
          tertiaryPhoneChoice.setSelected(Strings.get(361));
          break;
        case 42:
          tertiaryPhoneChoice.setSelected(Strings.get(362));
          break;
        case 48:
          tertiaryPhoneChoice.setSelected(Strings.get(363));
          break;
      }
      append(tertiaryPhoneChoice);
    }
    else
    {
      phoneChoice = null;
      secondaryPhoneChoice = null;
      tertiaryPhoneChoice = null;
    }

    phoneCheck = new CheckBoxItem(this,
                                              Strings.get(376),
                                              phoneEnabled);
    phoneCheck.setValue(12, 253);
    append(phoneCheck);

    if (phoneEnabled == true)
    {
      emailCheck = new CheckBoxItem(this,
                                                Strings.get(378),
                                                emailEnabled);
      append(emailCheck);
    }
    else
    {
      emailCheck = null;
    }

    exportCheck = new CheckBoxItem(this,
                                               Strings.get(181),
                                               exportEnabled);
    append(exportCheck);

//#if IMPS
    sipCheck = new CheckBoxItem(this,
                                            Strings.get(366),
                                            sipEnabled);
    append(sipCheck);
//#endif
  }

  public final void handleCommand(int id)
  {
    if (id == 255)
    {
      // Pull the item states first, because the working copies are updated from the items only in
      // saveSettings.
      saveSettings();
      Settings.fullScreen = hideName;
      Settings.swapButtons = hideNick;
      Settings.showTabs = exportEnabled;
      Settings.additionalImages = sortEnabled;
      Settings.inputMode = addressType;
//#if IMPS
      Settings.keypadNavigation = sipEnabled;
//#endif
      Settings.cursorBlinking = nameEnabled;
      Settings.hideEditBox = ringEnabled;
      Settings.inlineT9Input = phoneEnabled;
      Settings.switchCaseKey = phoneType;
      Settings.menuEditKey = secondaryPhoneType;
      Settings.spaceKey = tertiaryPhoneType;
      Settings.keyTraverse = emailEnabled;
      Settings.save();

      // Screens are updated only after Settings holds the new values, because showTabs and
      // fullScreen are read back from Settings here.
      Talk.xmppCallback.resetLayout();
      Talk.xmppCallback.setShowTabs(Settings.showTabs);
      Talk.xmppCallback.setFullScreen(Settings.fullScreen);
      Talk.baseScreen.setFullScreen(Settings.fullScreen);
      Talk.xmppCallback.refresh();

      new SettingsMenu(getDisplay()).show(Talk.xmppCallback.getDisplayable());
    }
    else if (id == 254)
    {
      goBack();
    }
    else if (id == 253)
    {
      // Rebuild the form so that dependent options appear or disappear
      saveSettings();

      // saveSettings has already run before removeAllItems, so the choices made so far survive the
      // rebuild.
      int selection = getSelectedIndex();

      removeAllItems();
      buildForm();

      // The rebuilt form can have fewer items than before, so the old selection is restored only
      // if it is still in range.
      if (selection >= 0 && selection < content.getItemCount())
      {
        setFocus(selection);
      }
    }
    else
    {
      super.handleCommand(id);
    }
  }
}
