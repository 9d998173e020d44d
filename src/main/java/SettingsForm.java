/*
 * Lets the user edit the application settings on a form and then commits them. The constructor
 * copies each Settings value into a working field, and buildForm builds check boxes and choices
 * from those fields, leaving out options that depend on others. saveSettings copies the items'
 * states back into the working fields. In handleCommand, 255 writes those fields into Settings,
 * stores them and refreshes the main screens; 254 goes back with Settings untouched; 253, sent
 * when full screen, input mode or inline T9 changes, rebuilds the form. Edits survive a rebuild
 * because they live in the working fields, not in the items.
 */
import javax.microedition.lcdui.Display;

final class SettingsForm extends BaseScreen
{
  /**
   * Item references are replaced on each buildForm. An item that buildForm leaves off the form is
   * set to null, and saveSettings then keeps that option's working value.
   */
  private ChoiceItem       inputModeChoice;
  private ChoiceItem       switchCaseKeyChoice;
  private ChoiceItem       menuEditKeyChoice;
  private ChoiceItem       spaceKeyChoice;
//#if IMPS
  private CheckBoxItem     keypadNavigationCheck;
//#endif
  private CheckBoxItem     cursorBlinkingCheck;
  private CheckBoxItem     keyTraverseCheck;
  private CheckBoxItem     inlineT9InputCheck;
  private CheckBoxItem     fullScreenCheck;
  private CheckBoxItem     swapButtonsCheck;
  private CheckBoxItem     showTabsCheck;
  private CheckBoxItem     hideEditBoxCheck;
  private CheckBoxItem     additionalImagesCheck;
  /**
   * Working values edited by this form. They outlast the items across rebuilds and reach Settings
   * only through command 255.
   */
  private boolean          fullScreen;
  private boolean          swapButtons;
  private int              inputMode;
//#if IMPS
  private boolean          keypadNavigation;
//#endif
  private boolean          cursorBlinking;
  private boolean          inlineT9Input;
  private int              switchCaseKey;
  private int              menuEditKey;
  private int              spaceKey;
  private boolean          keyTraverse;
  private boolean          hideEditBox;
  private boolean          showTabs;
  private boolean          additionalImages;

  public SettingsForm(Display display)
  {
    super(display);

    setTitle(Strings.get(377));

    // Command 255 commits the settings and 254 leaves without committing; see handleCommand.
    addCommand(255, 6, 1);
    addCommand(254, 4, 2);
    // Each working copy has the name of its Settings field. handleCommand writes them back, so both
    // lists must change together.
    fullScreen = Settings.fullScreen;
    swapButtons = Settings.swapButtons;
    inputMode = Settings.inputMode;
//#if IMPS
    keypadNavigation = Settings.keypadNavigation;
//#endif
    cursorBlinking = Settings.cursorBlinking;
    inlineT9Input = Settings.inlineT9Input;
    switchCaseKey = Settings.switchCaseKey;
    menuEditKey = Settings.menuEditKey;
    spaceKey = Settings.spaceKey;
    keyTraverse = Settings.keyTraverse;
    hideEditBox = Settings.hideEditBox;
    showTabs = Settings.showTabs;
    additionalImages = Settings.additionalImages;
    // The working copies must be set before buildForm, which reads them. Focus then goes to index
    // 0, the full screen check box, which buildForm always appends first.
    buildForm();
    setFocus(0);
  }

  /**
   * Copies each shown item's state into its working field. A null item, left out by the last
   * buildForm, keeps its working value, so a hidden option keeps whatever value it had before;
   * e.g. swapButtons is kept while full screen is on.
   */
  private void saveSettings()
  {
    if (fullScreenCheck != null)
    {
      fullScreen = fullScreenCheck.isChecked();
    }
    if (swapButtonsCheck != null)
    {
      swapButtons = swapButtonsCheck.isChecked();
    }
    if (showTabsCheck != null)
    {
      showTabs = showTabsCheck.isChecked();
    }
    if (additionalImagesCheck != null) 
    {
      additionalImages = additionalImagesCheck.isChecked();
    }
    if (inputModeChoice != null)
    {
      // Options are matched by their displayed text. The mapping is not in display order: 351
      // gives 1, 352 gives 3 and 353 gives 2, as in the switch in buildForm. If no text matches,
      // inputMode is unchanged.
      if (inputModeChoice.getSelectedText().equals(Strings.get(351)) == true)
      {
        inputMode = 1;
      }
      else if (inputModeChoice.getSelectedText().equals(Strings.get(352)) == true)
      {
        inputMode = 3;
      }
      else if (inputModeChoice.getSelectedText().equals(Strings.get(353)) == true)
      {
        inputMode = 2;
      }
    }
    if (cursorBlinkingCheck != null)
    {
      cursorBlinking = cursorBlinkingCheck.isChecked();
    }
    if (hideEditBoxCheck != null)
    {
      hideEditBox = hideEditBoxCheck.isChecked();
    }
    if (switchCaseKeyChoice != null)
    {
      // Five option texts map to five stored codes. The same table is repeated for the menuEditKey
      // choice and in buildForm, so every copy must stay in step.
      if (switchCaseKeyChoice.getSelectedText().equals(Strings.get(361)) == true)
      {
        switchCaseKey = 35;
      }
      else if (switchCaseKeyChoice.getSelectedText().equals(Strings.get(362)) == true)
      {
        switchCaseKey = 42;
      }
      else if (switchCaseKeyChoice.getSelectedText().equals(Strings.get(363)) == true)
      {
        switchCaseKey = 48;
      }
      else if (switchCaseKeyChoice.getSelectedText().equals(Strings.get(364)) == true)
      {
        switchCaseKey = -100035;
      }
      else if (switchCaseKeyChoice.getSelectedText().equals(Strings.get(365)) == true)
      {
        switchCaseKey = -100042;
      }
    }
    if (menuEditKeyChoice != null)
    {
      if (menuEditKeyChoice.getSelectedText().equals(Strings.get(361)) == true)
      {
        menuEditKey = 35;
      }
      else if (menuEditKeyChoice.getSelectedText().equals(Strings.get(362)) == true)
      {
        menuEditKey = 42;
      }
      else if (menuEditKeyChoice.getSelectedText().equals(Strings.get(363)) == true)
      {
        menuEditKey = 48;
      }
      else if (menuEditKeyChoice.getSelectedText().equals(Strings.get(364)) == true)
      {
        menuEditKey = -100035;
      }
      else if (menuEditKeyChoice.getSelectedText().equals(Strings.get(365)) == true)
      {
        menuEditKey = -100042;
      }
    }
    if (spaceKeyChoice != null)
    {
      // The spaceKey choice offers only the first three options, so only three of the codes can be
      // stored here.
      if (spaceKeyChoice.getSelectedText().equals(Strings.get(361)) == true)
      {
        spaceKey = 35;
      }
      else if (spaceKeyChoice.getSelectedText().equals(Strings.get(362)) == true)
      {
        spaceKey = 42;
      }
      else if (spaceKeyChoice.getSelectedText().equals(Strings.get(363)) == true)
      {
        spaceKey = 48;
      }
    }
    if (inlineT9InputCheck != null)
    {
      inlineT9Input = inlineT9InputCheck.isChecked();
    }
    if (keyTraverseCheck != null)
    {
      keyTraverse = keyTraverseCheck.isChecked();
    }
//#if IMPS
    if (keypadNavigationCheck != null)
    {
      keypadNavigation = keypadNavigationCheck.isChecked();
    }
//#endif
  }

  /**
   * Creates and appends every item from the working fields in a fixed order and updates the item
   * fields to match. It runs from the constructor and, after removeAllItems, on command 253. Which
   * items exist depends on fullScreen, inputMode and inlineT9Input; e.g. inputMode 3 with inline
   * T9 off and full screen off gives eleven items without the IMPS one: full screen, swap buttons,
   * images, input mode, cursor blinking, hide edit box, three key choices, inline T9 and show
   * tabs.
   */
  private void buildForm()
  {
    // inlineT9Input forces fullScreen off before its check box is built, so the swapButtons check
    // box is then always shown.
    if (inlineT9Input == true)
    {
      fullScreen = false;
    }

    // With inline T9 on, this box always starts unchecked, and if the user checks it, the next
    // rebuild forces it off again.
    fullScreenCheck = new CheckBoxItem(this,
                                                 Strings.get(349),
                                                 fullScreen);
    // Toggling this item, inputModeChoice or inlineT9InputCheck sends 253, which rebuilds the form.
    fullScreenCheck.setValue(12, 253);
    append(fullScreenCheck);

    // With full screen on, swapButtons gets no item, yet its working value is still written to
    // Settings on command 255.
    if (fullScreen)
    {
      swapButtonsCheck = null;
    }
    else
    {
      swapButtonsCheck = new CheckBoxItem(this,
                                                   Strings.get(355),
                                                   swapButtons);
      append(swapButtonsCheck);
    }

    additionalImagesCheck = new CheckBoxItem(this,
                                             Strings.get(414),
                                             additionalImages);

    append(additionalImagesCheck);

    inputModeChoice = new ChoiceItem(this, Strings.get(350));
    // Each option is known by its text; saveSettings and the switch below match on the same three
    // strings.
    inputModeChoice.addOption(Strings.get(351),
                    ImageCache.getImage(32));
    inputModeChoice.addOption(Strings.get(352),
                    ImageCache.getImage(32));
    inputModeChoice.addOption(Strings.get(353),
                    ImageCache.getImage(32));
    // There is no default branch, so a stored value outside 1 to 3 makes no explicit selection
    // here. The key switches below behave the same way.
    switch (inputMode)
    {
      case 1:
        inputModeChoice.setSelected(Strings.get(351));
        break;
      case 2:
        inputModeChoice.setSelected(Strings.get(353));
        break;
      case 3:
        inputModeChoice.setSelected(Strings.get(352));
        break;
    }
    inputModeChoice.setValue(12, 253);
    append(inputModeChoice);

    // Input mode 1 hides the cursorBlinking option. Only mode 3 shows the three key choices.
    if (inputMode != 1)
    {
      cursorBlinkingCheck = new CheckBoxItem(this,
                                                Strings.get(368),
                                                cursorBlinking);
      append(cursorBlinkingCheck);
    }
    else
    {
      cursorBlinkingCheck = null;
    }

    hideEditBoxCheck = new CheckBoxItem(this,
                                             Strings.get(381),
                                             hideEditBox);
    append(hideEditBoxCheck);

    if (inputMode == 3)
    {
      switchCaseKeyChoice = new ChoiceItem(this,
                                               Strings.get(358));
      switchCaseKeyChoice.addOption(Strings.get(361),
                    ImageCache.getImage(32));
      switchCaseKeyChoice.addOption(Strings.get(362),
                    ImageCache.getImage(32));
      switchCaseKeyChoice.addOption(Strings.get(363),
                    ImageCache.getImage(32));
      switchCaseKeyChoice.addOption(Strings.get(364),
                    ImageCache.getImage(32));
      switchCaseKeyChoice.addOption(Strings.get(365),
                    ImageCache.getImage(32));
      // Maps the stored code to an option text; e.g. 42 selects option 362, and saveSettings turns
      // that text back into 42 on the next save or rebuild.
      switch (switchCaseKey)
      {
        case 35:
          switchCaseKeyChoice.setSelected(Strings.get(361));
          break;
        case 42:
          switchCaseKeyChoice.setSelected(Strings.get(362));
          break;
        case 48:
          switchCaseKeyChoice.setSelected(Strings.get(363));
          break;
        case -100035:
          switchCaseKeyChoice.setSelected(Strings.get(364));
          break;
        case -100042:
          switchCaseKeyChoice.setSelected(Strings.get(365));
          break;
      }
      append(switchCaseKeyChoice);
  
      menuEditKeyChoice = new ChoiceItem(this,
                                                        Strings.get(359));
      menuEditKeyChoice.addOption(Strings.get(361),
                             ImageCache.getImage(32));
      menuEditKeyChoice.addOption(Strings.get(362),
                             ImageCache.getImage(32));
      menuEditKeyChoice.addOption(Strings.get(363),
                             ImageCache.getImage(32));
      menuEditKeyChoice.addOption(Strings.get(364),
                             ImageCache.getImage(32));
      menuEditKeyChoice.addOption(Strings.get(365),
                             ImageCache.getImage(32));
      switch (menuEditKey)
      {
        case 35:
          menuEditKeyChoice.setSelected(Strings.get(361));
          break;
        case 42:
          menuEditKeyChoice.setSelected(Strings.get(362));
          break;
        case 48:
          menuEditKeyChoice.setSelected(Strings.get(363));
          break;
        case -100035:
          menuEditKeyChoice.setSelected(Strings.get(364));
          break;
        case -100042:
          menuEditKeyChoice.setSelected(Strings.get(365));
          break;
      }
      append(menuEditKeyChoice);
  
      spaceKeyChoice = new ChoiceItem(this,
                                                       Strings.get(360));
      spaceKeyChoice.addOption(Strings.get(361),
                            ImageCache.getImage(32));
      spaceKeyChoice.addOption(Strings.get(362),
                            ImageCache.getImage(32));
      spaceKeyChoice.addOption(Strings.get(363),
                            ImageCache.getImage(32));
      switch (spaceKey)
      {
        case 35:
          spaceKeyChoice.setSelected(Strings.get(361));
          break;
        case 42:
          spaceKeyChoice.setSelected(Strings.get(362));
          break;
        case 48:
          spaceKeyChoice.setSelected(Strings.get(363));
          break;
      }
      append(spaceKeyChoice);
    }
    else
    {
      // All three key choices are nulled together, so saveSettings keeps their working codes
      // whenever input mode is not 3.
      switchCaseKeyChoice = null;
      menuEditKeyChoice = null;
      spaceKeyChoice = null;
    }

    // A change here sends 253; the rebuild then forces full screen off if this was checked and
    // shows or hides the keyTraverse check box.
    inlineT9InputCheck = new CheckBoxItem(this,
                                              Strings.get(376),
                                              inlineT9Input);
    inlineT9InputCheck.setValue(12, 253);
    append(inlineT9InputCheck);

    // keyTraverse is offered only with inline T9 input; while it is hidden, its working value is
    // kept.
    if (inlineT9Input == true)
    {
      keyTraverseCheck = new CheckBoxItem(this,
                                                Strings.get(378),
                                                keyTraverse);
      append(keyTraverseCheck);
    }
    else
    {
      keyTraverseCheck = null;
    }

    showTabsCheck = new CheckBoxItem(this,
                                               Strings.get(181),
                                               showTabs);
    append(showTabsCheck);

//#if IMPS
    keypadNavigationCheck = new CheckBoxItem(this,
                                            Strings.get(366),
                                            keypadNavigation);
    // Built only when the IMPS preprocessor flag is set, matching the IMPS blocks in the
    // constructor, saveSettings and handleCommand.
    append(keypadNavigationCheck);
//#endif
  }

  /**
   * Dispatches this form's command ids; any id it does not handle goes to the BaseScreen handler.
   */
  public final void handleCommand(int id)
  {
    if (id == 255)
    {
      // saveSettings must come first so the working fields hold the states of the items on screen
      // before they are copied into Settings.
      saveSettings();
      Settings.fullScreen = fullScreen;
      Settings.swapButtons = swapButtons;
      Settings.showTabs = showTabs;
      Settings.additionalImages = additionalImages;
      Settings.inputMode = inputMode;
//#if IMPS
      Settings.keypadNavigation = keypadNavigation;
//#endif
      Settings.cursorBlinking = cursorBlinking;
      Settings.hideEditBox = hideEditBox;
      Settings.inlineT9Input = inlineT9Input;
      Settings.switchCaseKey = switchCaseKey;
      Settings.menuEditKey = menuEditKey;
      Settings.spaceKey = spaceKey;
      Settings.keyTraverse = keyTraverse;
      // Settings.save runs only after every field is assigned, so the stored copy holds all of
      // this form's values.
      Settings.save();

      // The main screens are then brought in line with the new values: the layout is reset, tabs
      // and full screen are applied, full screen is also set on Talk.baseScreen, and then a
      // refresh follows.
      Talk.xmppCallback.resetLayout();
      Talk.xmppCallback.setShowTabs(Settings.showTabs);
      Talk.xmppCallback.setFullScreen(Settings.fullScreen);
      Talk.baseScreen.setFullScreen(Settings.fullScreen);
      Talk.xmppCallback.refresh();

      // Instead of goBack, a new SettingsMenu is shown with the main screen's displayable passed
      // to show.
      new SettingsMenu(getDisplay()).show(Talk.xmppCallback.getDisplayable());
    }
    else if (id == 254)
    {
      // Leaves without calling saveSettings or touching Settings.
      goBack();
    }
    else if (id == 253)
    {
      // Rebuild the form so that dependent options appear or disappear
      saveSettings();

      // saveSettings above keeps the current edits, since buildForm sets the items from the
      // working fields. The focused index is read before the items are removed and is restored
      // only if it still exists, since a rebuild can yield fewer items; e.g. focus on index 10 is
      // not restored when the new form has 10 items.
      int selection = getSelectedIndex();

      removeAllItems();
      buildForm();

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
