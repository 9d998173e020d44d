/*
 * Collects an account's email, password and phone number, plus a password confirmation and
 * referral email when the new-account toggle is set, then validates them and stores them in
 * Settings. The constructor picks an edit mode (back and save) or a first-run mode (submit,
 * offline and an options menu), and every command arrives in handleCommand. Creating an account
 * takes two background steps: fetchCaptcha requests a provisioning document, keeps its create URL
 * and session ID in fields and shows a captcha screen. Its accept command then runs createAccount
 * with those fields and the typed answer. The requestBusy flag, shared by these threads and the
 * abort command, decides whether a finished request's result is still used.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

final class CreateAccountScreen extends BaseScreen {

	// Form commands
	private static final int CMD_SUBMIT = 252;
	private static final int CMD_SAVE = 254;
	private static final int CMD_BACK = 253;
	private static final int CMD_OFFLINE = 255;
	
	private static final int CMD_PHONE_LOOKUP = 251;
	private static final int CMD_OPTIONS = 245;
	private static final int CMD_SET_ACCOUNT = 246;
	private static final int CMD_CONNECTION_SETTINGS = 247;
	private static final int CMD_EXIT = 249;

	// Account dialog results
	private static final int CMD_DIALOG_CANCEL = 242;
	private static final int CMD_DIALOG_DONE = 241;

	// Captcha and wait screen commands
	private static final int CMD_ACCEPT = 243;
	private static final int CMD_ABORT = 244;

	
	/**
	 * Created by fetchCaptcha on the captcha screen and read by CMD_ACCEPT, so it is null until a
	 * captcha image has loaded.
	 */
	private TextInputField captchaField;
	private ConnectionSettingsForm chooserScreen;
	
	private TextInputField emailField, passwordField, confirmPasswordField, phoneField, referralEmailField;
	private Label messageBox;
	private CheckBoxItem optionToggle;

	private String messageText, username, password, phoneNumber, referralEmail;

	private boolean optionEnabled;
	
	/**
	 * Set true when a request starts and false by CMD_ABORT or by the request itself; a request
	 * that finds it false drops its result and only calls show().
	 */
	private boolean requestBusy = false;

	/**
	 * Filled by fetchCaptcha (createUrl, sessionId) and by CMD_ACCEPT (captchaAnswer), then passed
	 * to createAccount; they stay empty until then.
	 */
	private String createUrl = "", sessionId = "", captchaAnswer = "";

	public CreateAccountScreen(Display display, String msg, boolean settingsLoaded)
	{
		super(display);
		
		setFullScreen(true);
		
		setTitle(Strings.get(112));
		
		// Edit mode needs both loaded settings and a stored username; otherwise the screen offers
		// the first-run commands and the options menu.
		if (settingsLoaded && Settings.username.length() != 0) {
			addCommand(CMD_BACK, 4, 3);
			addCommand(CMD_SAVE, 6, 1);
		} else {
			addCommand(CMD_SUBMIT, 109, 2);
			addCommand(CMD_OFFLINE, 43, 1);
			optionsMenu.addItemStyled(CMD_CONNECTION_SETTINGS, 110, false, 50);
			optionsMenu.addItemStyled(CMD_SET_ACCOUNT, 9, false, 53);
			optionsMenu.addItemStyled(CMD_EXIT, 45, false, 57);
		}
		
		messageText = msg;
		username = Settings.username;
		password = Settings.password;
		// Keeps only the digits of the stored phone, so the form never starts with separators in
		// the number.
		phoneNumber = Utils.digitsOnly(Settings.phone);
		referralEmail = "";
		optionEnabled = false;
		
		buildForm();
	}

	private void buildForm()
	{
		// The message label sits at focus index 0, which is why error paths call setFocus(0) to
		// bring it into view.
		messageBox = new Label(this, messageText, getPlainFont(), 1);
		messageBox.setTextColor(16711680);
		append(messageBox);

		optionToggle = new CheckBoxItem(this, Strings.get(429), optionEnabled);
		// Ties CMD_OPTIONS to the toggle; handleCommand answers it by rebuilding the form, which
		// is how the extra fields appear or vanish.
		optionToggle.setValue(12, CMD_OPTIONS);
		append(optionToggle);
		

		emailField = new TextInputField(this, Strings.get(39), username);
		passwordField = new TextInputField(this, Strings.get(114), password,
				65536, 100);
		confirmPasswordField = new TextInputField(this, Strings.get(115), password,
				65536, 100);
		phoneField = new TextInputField(this, Strings.get(116), phoneNumber,
				3, 100);
		phoneField.setValue(12, CMD_PHONE_LOOKUP);
		// Runs the area-code lookup once at build time so a pre-filled number shows its country
		// hint; it only touches phoneField, so calling it before the field is appended is fine.
		if (phoneNumber.length() > 0) handleCommand(CMD_PHONE_LOOKUP);

		// Referral Email
		referralEmailField = new TextInputField(this, Strings.get(417), referralEmail);

		// Focus indices follow append order: 2 email, 3 password, then 4 confirm and 5 phone when
		// the toggle is set, or 4 phone when it is not; 6 is the referral field.
		append((SelectableGrid)emailField);
		append((SelectableGrid)passwordField);
		// Confirmation and referral fields are only shown when a new account is created
		if (optionEnabled) append((SelectableGrid)confirmPasswordField);
		append((SelectableGrid)phoneField);
		if (optionEnabled) {
			append((SelectableGrid)referralEmailField);
		}
	}
	
	/**
	 * Copies the widgets back into the string fields so buildForm can recreate them with the typed
	 * values after a rebuild.
	 */
	private void readForm() {
		messageText = messageBox.getText();
		optionEnabled = optionToggle.isChecked();
		username = emailField.getString();
		password = passwordField.getString();
		confirmPasswordField.getString();
		phoneNumber = phoneField.getString();
		referralEmail = referralEmailField.getString();
	}
	
	/**
	 * Only the part before the first "@" is checked, joined to a fixed domain; for "bob@x" the
	 * check runs on "bob" plus that domain, and with no "@" the whole string is used.
	 */
	private boolean isEmailValid()
	{
		
		int atIndex = emailField.getString().indexOf("@");
		String user = null, host = null;

		if (atIndex != -1) {
			user = emailField.getString().substring(0, atIndex);
			host = emailField.getString().substring(atIndex + 1);
		} else {
			user = emailField.getString();
			
		}

		if (!Utils.isValidEmail(user + "@" + "chat.voice.example")) {
			return false;
		}
		return true;		
	}

	public final void handleCommand(int key)
	{

		if (key == CMD_OFFLINE) {
			// Skips all form validation and goes straight to a session.
			startSession(true, 0);
			return;
		}

		if (key == CMD_DIALOG_CANCEL) {
			show();
			return;
		}

		if (key == CMD_DIALOG_DONE) {
			Talk.xmppCallback.show(getDisplay().getCurrent());
			return;
		}

		if (key == CMD_CONNECTION_SETTINGS) {
			chooserScreen = new ConnectionSettingsForm(getDisplay());
			chooserScreen.show(this);
			return;
		}

		if (key == CMD_SET_ACCOUNT) {
			// The dialog reports back with CMD_DIALOG_CANCEL or CMD_DIALOG_DONE, which the two
			// branches above handle.
			XmppCallback.create(getDisplay(), this, CMD_DIALOG_CANCEL, CMD_DIALOG_DONE).show(owner);
			return;
		}

		if (key == CMD_BACK) {
			goBack();
			return;
		}

		if (key == CMD_EXIT) {
			// Any exception from shutting down is swallowed so the command never escapes the
			// handler.
			try {
				Talk.instance.notifyDestroyed();
			} catch (Throwable t) {
			}
			return;
		}

		// Checks run in a fixed order, and the first failure shows a red hint, moves focus to that
		// field and returns, so only one error is shown per attempt.
		if (key == CMD_SUBMIT || key == CMD_SAVE) {
			emailField.setHint("");
			passwordField.setHint("");
			confirmPasswordField.setHint("");

			if (emailField.getString().length() == 0) {
				emailField.setHint(Strings.get(118));
				emailField.setHintColor(16711680);
				setFocus(2);
				return;
			}

			if (!isEmailValid()) {
				emailField.setHint(Strings.get(260));
				emailField.setHintColor(16711680);
				setFocus(2);
				return;
			}
			
			if (passwordField.getString().length() == 0) {
				passwordField.setHint(Strings.get(122));
				passwordField.setHintColor(16711680);
				setFocus(3);
				return;
			}
			
			if (!Utils.isPrintableAscii(passwordField.getString())) {
				passwordField.setHint(Strings.get(123));
				passwordField.setHintColor(16711680);
				setFocus(3);
				return;
			}

			if (optionToggle.isChecked()) {
				if (!passwordField.getString().equals(confirmPasswordField.getString())) {
					confirmPasswordField.setHint(Strings.get(124));
					confirmPasswordField.setHintColor(16711680);
					setFocus(4);
					return;
				}
			}

			if (phoneField.getString().length() == 0) {
				phoneField.setHint(Strings.get(125));
				phoneField.setHintColor(16711680);
				// The phone field moves from index 4 to 5 when the confirm field is shown, so the
				// focus target depends on the toggle.
				setFocus(optionToggle.isChecked() ? 5 : 4);
				return;
			} 

			// A number whose prefix matches no known area code is rejected here, the same test
			// CMD_PHONE_LOOKUP uses for its hint.
			if (AreaCodes.matchPrefix(Utils.toPhoneNumber(phoneField.getString())).length() == 0) {
			phoneField.setHint(Strings.get(126));
				phoneField.setHintColor(16711680);
				setFocus(optionToggle.isChecked() ? 5 : 4);
				return;
			}

			if (optionToggle.isChecked()) {
				if (referralEmailField.getString().length() == 0) {
					referralEmailField.setHint(Strings.get(418));
					referralEmailField.setHintColor(16711680);
					setFocus(6);
					return;
				}

				if (!Utils.isValidEmail(referralEmailField.getString())) {
					referralEmailField.setHint(Strings.get(419));
					referralEmailField.setHintColor(16711680);
					setFocus(6);
					return;
				}
			}

			messageBox.setText("");
			
			// Settings is written only after every check has passed; the phone is stored in the
			// normalized form that toPhoneNumber returns.
			readForm();
			Settings.username = username;
			Settings.password = password;
			Settings.account = "Gizmo Project";
			Settings.phone = Utils.toPhoneNumber(phoneNumber);
			if (key == CMD_SUBMIT) {
				if (optionToggle.isChecked()) {
					// The network work runs off the UI thread; the wait screen stays up until
					// fetchCaptcha hides it or CMD_ABORT cancels it.
					showWaitScreen();
					new Thread(new Runnable() { public void run() {
						CreateAccountScreen.runFetchCaptcha(CreateAccountScreen.this);
					}}).start();
				} else {
					completeSetup();
				}
			} else {
				Settings.save();
				goBack();
			}

		} else if (key == CMD_PHONE_LOOKUP) {
			if (phoneField.getString().length() > 0) {
				String match;
				int color;
				String number = Utils.toPhoneNumber(phoneField.getString());
				match = AreaCodes.matchPrefix(number);
				if (match.length() > 0) {
					String country = AreaCodes.lookupCountry(match);
					// Hint text shows the matched prefix and its country, for example a match "44"
					// gives the label, "(44)" and the country name, in black instead of red.
					phoneField.setHint(Strings.get(27) + " (" + match + ") " + country);
					color = 0;
				} else {
					phoneField.setHint(Strings.get(126));
					color = 16711680;
				}
				phoneField.setHintColor(color);
			}
			return;
		} else if (key == CMD_OPTIONS) {
			readForm();
			// Remembers the focused index so focus can be restored after the rebuild, but only if
			// that index still exists; leaving new-account mode drops two fields and can push it
			// past the end.
			int startIndex = getSelectedIndex();
			removeAllItems();
			buildForm();
			if (startIndex >= 0 && startIndex < content.getItemCount()) {
				setFocus(startIndex);
			}
			return;
		} else if (key == CMD_ACCEPT) {
			// The typed captcha answer is sent as the SecurityID parameter; the credentials come
			// from Settings, which the submit branch has already filled.
			captchaAnswer = captchaField.getString();
			showWaitScreen();
			new Thread(new Runnable() { public void run() {
				CreateAccountScreen.runCreateAccount(CreateAccountScreen.this, CreateAccountScreen.getCreateUrl(CreateAccountScreen.this),
						CreateAccountScreen.getSessionId(CreateAccountScreen.this), CreateAccountScreen.getCaptchaAnswer(CreateAccountScreen.this),
								Settings.username, Settings.password, CreateAccountScreen.getReferralEmail(CreateAccountScreen.this));
			}}).start();
		} else if (key == CMD_ABORT) {
			// Cancelled: the running request's answer is dropped
			requestBusy = false;
			hideWaitScreen();
			show();
		} else {
			super.handleCommand(key);
		}
	}

	private void createAccount(String createUrl, String sessionId, String secId, String username, String password, String email) {
		// Marks the request live; CMD_ABORT clearing this flag while the HTTP call blocks makes
		// the code below discard the response.
		requestBusy = true;
		XmlElement top = null;
		
		try {
			// Parameters are separated by semicolons, and each user value is URL-encoded so
			// characters such as ";" or "@" cannot break the query.
			String fullUrl = createUrl + "?class=DLL;proc=accCreate;SessionID=" + sessionId + ";SecurityID=" + Utils.urlEncode(secId) + ";UsernameString=" + Utils.urlEncode(username) + ";Password=" + Utils.urlEncode(password) + ";Email=" + Utils.urlEncode(email) + ";EULA=1;XmlOutput=1;PartnerID=0;ZoneID=1;DeviceType=J2ME;ReferalID=GizmoJava";
			String content = HttpClient.request(fullUrl, "", "GET");
			top = new XmlElement(content.toCharArray(), 0, content.length());
		} catch (SecurityException x) {
			Utils.logError(x, "SettingsAccount::createAccount::1");
		} catch (Throwable t) {
			Utils.logError(t, "SettingsAccount::createAccount::2");
		}

		// A null top means the request or the XML parse failed, and the generic error text is
		// shown instead.
		if (requestBusy) {
			requestBusy = false;
			hideWaitScreen();
			
			if (top == null) {
				messageBox.setText(Strings.get(421));
				setFocus(0);
				show();
				return;
			}

			int success = 0;
			// A missing element or non-numeric text leaves success at 0, so it takes the failure
			// path.
			try {
				success = Integer.parseInt(top.getChild("account_create_response").getChild("Success").getText());
			} catch (Throwable t) {
				;
			}

			if (success == 1) {
				completeSetup();
			} else {
				String message = top.getChild("account_create_response").getChild("Failure").getText();
				// When the server gives no failure text, the generic error string is shown
				// instead.
				if (message.length() == 0) message = Strings.get(421);
				messageBox.setText(message);
				setFocus(0);
				show();
			}
		} else {
			show();
		}
	}

	private void fetchCaptcha() {
		requestBusy = true;
		XmlElement top = null;
		
		try {
			String fullUrl = "http://aps.provisioning.example/dll/app?class=DLL;proc=start;PartnerID=0;ZoneID=1;XmlOutput=1";
			String content = HttpClient.request(fullUrl, "", "GET");
			top = new XmlElement(content.toCharArray(), 0, content.length());
		} catch (SecurityException x) {
			Utils.logError(x, "SettingsAccount::fetchCaptcha::1");
		} catch (Throwable t) {
			Utils.logError(t, "SettingsAccount::fetchCaptcha::2");
		}

		if (requestBusy) {
			requestBusy = false;
			hideWaitScreen();
			
			if (top == null) {
				messageBox.setText(Strings.get(421));
				setFocus(0);
				show();
				return;
			}

			createUrl = top.getChild("init_response").getChild("registry").getChild("string").getChild("CreateAccountURL").getText();
			// Only the part before "?" is kept, because createAccount appends its own query
			// string.
			createUrl = Utils.substringBefore(createUrl, "?");
			String captchaUrl = top.getChild("init_response").getChild("registry").getChild("string").getChild("SecurityPNGURL").getText();
			// The session ID is cut from the captcha URL, for example "…;SessionID=abc;…" gives
			// "abc".
			sessionId = Utils.substringBetween(captchaUrl, "SessionID=", ";");
			if (captchaUrl.length() > 0) {
				Image captchaImg = null;
				try {
					captchaImg = Utils.loadImageFromUrl(captchaUrl);
					
				} catch (Throwable t) {
					captchaImg = null;
					Utils.logError(t, "SettingsAccount:fetchCaptcha::3");
				}
				
				if (captchaImg != null) {
					// Show the captcha image with an input field for its answer
					BaseScreen captchaScreen = new BaseScreen(getDisplay());
					// This screen routes its accept command back to this class, so CMD_ACCEPT is
					// handled in handleCommand above.
					captchaScreen.setHandler((ActionHandler)this);
					captchaScreen.setTitle(Strings.get(420));
					captchaScreen.addCommand(CMD_ACCEPT, 2, 1);	
					captchaScreen.append(new ImageItem(captchaScreen, captchaImg));
					captchaField = new TextInputField(captchaScreen, "", "", 2, 100);
					captchaField.setHint(Strings.get(63));
					captchaScreen.append((SelectableGrid)captchaField);
					// Index 1 is the answer field, since the captcha image was appended first at
					// index 0.
					captchaScreen.setFocus(1);
					captchaScreen.show(this);
					return;
				}
			}
			// Reached when the captcha URL is empty or the image fails to load, so the user sees
			// an error instead of an empty captcha screen.
			messageBox.setText(Strings.get(421));
			setFocus(0);
		}
		show();
	}
	
	public final void applyTheme() {
		optionToggle.setFont(Talk.getFont(Settings.defaultFontSize));
		emailField.setFont(Talk.getFont(Settings.defaultFontSize));
		passwordField.setFont(Talk.getFont(Settings.defaultFontSize));
		confirmPasswordField.setFont(Talk.getFont(Settings.defaultFontSize));
		phoneField.setFont(Talk.getFont(Settings.defaultFontSize));
		referralEmailField.setFont(Talk.getFont(Settings.defaultFontSize));
		super.applyTheme();
	}

	
	public final void onFocus() {
		// Reacts only when the menu bar's slot 3 holds CMD_BACK, as the constructor's edit-mode
		// branch sets up; first-run mode stays on screen.
		if (menuBar.getValue(3) == CMD_BACK) {
			goBack();
		}
	}

	private void showWaitScreen()   {
		Talk.waitScreen.setTitle(Strings.get(294));
		Talk.waitScreen.setMessage(Strings.get(190));
		Talk.waitScreen.setCallback(this, CMD_ABORT);
		Talk.waitScreen.show(this);
	}

	private static void hideWaitScreen()   {
		// Only stops the animation; the wait screen is replaced by the next show() call from the
		// caller.
		Talk.waitScreen.stopAnimation();
	}

	private void completeSetup()
	{
		// Records whether a new account was created, drops any stored cookie so the next session
		// starts fresh, and saves before opening the main form.
		Talk.newAccount = optionToggle.isChecked();
		Settings.cookie = "";
		Settings.save();
		Talk.openMainForm();
	}

	/**
	 * Called from the Runnables started in handleCommand; these static helpers pass the request
	 * work and field values to the outer instance.
	 */
	static void runFetchCaptcha(CreateAccountScreen createAccountScreen) {
		createAccountScreen.fetchCaptcha();
		
	}

	static void runCreateAccount(CreateAccountScreen createAccountScreen, String createUrl, String sessionId, String secId, String username, String password, String email) {
		createAccountScreen.createAccount(createUrl, sessionId, secId, username, password, email);
		
	}

	static String getCreateUrl(CreateAccountScreen createAccountScreen) {
		return createAccountScreen.createUrl;
	}

	static String getSessionId(CreateAccountScreen createAccountScreen) {
		return createAccountScreen.sessionId;
	}

	static String getCaptchaAnswer(CreateAccountScreen createAccountScreen) {
		return createAccountScreen.captchaAnswer;
	}

	static String getReferralEmail(CreateAccountScreen createAccountScreen) {
		return createAccountScreen.referralEmail;
	}
}
