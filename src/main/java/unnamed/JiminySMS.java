/*
 * A MIDP application that chats over SMS on one application port. The user types on the chat form,
 * picks recipients from a stored buddy list, and sends the text to every selected buddy, while
 * sent and received messages are logged newest first under the input field. commandAction is the
 * dispatcher for every screen: it sets the next screen and then calls a private helper. Screens
 * are built lazily by the get_ accessors, so helpers that reach widgets through fields depend on
 * the matching accessor having run first. Buddies and phrases are edited in on-screen lists as
 * working copies and are copied back into fixed 20-slot arrays on Done or Insert. Those arrays,
 * the settings, the counters and up to 20 log lines are read from a PrefStore in startApp and
 * written in destroyApp, and sent messages are counted against a limit that the license key in
 * Setup can lift.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;

import org.netbeans.microedition.lcdui.SplashScreen;

/**
 * Implements CommandListener so that each screen built below can register this instance and route
 * its commands to commandAction.
 */
public class JiminySMS extends MIDlet implements CommandListener {
    
    /**
     * Shown first by startApp for 3000 ms; its dismiss command is handled in commandAction and
     * leads to the chat form.
     */
    private SplashScreen splashScreen;
    private Image splashImage;

    /**
     * The two SMS helpers and the auto-start registrar stay null when the constructor finds no SMS
     * support, and each use of them below checks for null first.
     */
    private SmsSender smsSender = null;
    private SmsReceiver smsReceiver = null;
    private PushRegistrar autoStartRegistrar = null;
    /**
     * Connection returned by smsReceiver.open in startApp and passed to every send; it remains
     * null when there is no receiver.
     */
    private MessageConnection messageConnection = null;
    /**
     * Keeps startApp from re-initialising after a resume and destroyApp from saving twice; set in
     * startApp and cleared at the end of destroyApp.
     */
    private boolean started = false;
    /**
     * Body of the latest logged message, which Copy puts back into the input field; clearLog
     * resets it to empty.
     */
    private String lastMessage = "";
    /**
     * Recomputed as 30 or -1 by updateLicenseState each time settings are loaded or saved;
     * reportMessage compares messagesUsed with it.
     */
    private int licenseLimit = 30; // -1 is not limited
    /**
     * Screen that the exception and info alerts return to; it is only replaced when the current
     * screen is not an alert, so stacked alerts still lead back to a real screen.
     */
    private Displayable previousDisplayable = null;
    /**
     * Index of the first log entry on the chat form, taken in startApp while the form holds only
     * the input field, so it is 1; every log entry lives at this index or above.
     */
    private int chatStart = 0;
    /**
     * Opened on first use by loadSettings or saveSettings under the record name "preferences".
     */
    private PrefStore preferences = null;
    /**
     * Setup values from here down to licenseKey are copied into the Setup widgets by showSettings
     * and read back by readSettings; loadSettings replaces these initial values with stored ones
     * or with its own defaults.
     */
    private String userProfile = "";
    private String alias = "";
    private boolean showNumber = false;
    private boolean smallFont = false;
    private boolean saveLog = true;
    private boolean playBeep = true;
    private boolean flashLight = true;
    private boolean vibrate = true;
    private boolean autoStart = false;
    private String licenseKey = "";
    private int messagesUsed = 0; // Messages counted against the license limit
    private int messagesSent = 0; // To track all the messages sent
    /**
     * Created once on demand by get_fontSmall and get_fontMedium and shared by all log entries.
     */
    private Font fontSmall;
    private Font fontMedium;
    
    /**
     * Reused alerts whose text and timeout are replaced on every showException or showInfo call.
     */
    public Alert exceptionAlert = new Alert("Exception", "", null, AlertType.ERROR);
    public Alert infoAlert = new Alert("Information", "", null, AlertType.INFO);
    
    /**
     * Persistent copy of the phrases: the first phraseCount slots of the 20-entry array are valid,
     * in the sorted order the phrases list had at the last Done or Insert.
     */
    private int phraseCount = 0;
    private String phrases [] = new String [20];
    
    /**
     * Persistent record of one buddy. storeBuddies copies the name and number from the manage
     * list, while selected is kept aligned with list positions by the add, delete and selection
     * code.
     */
    private static class BuddyEntry {
        public String name;
        public String number;
        public boolean selected;
        BuddyEntry() {
            name = "";
            number = "";
            selected = false;
        }
    }
    
    /**
     * Number of valid slots in buddies. All 20 entries are created up front, so add and delete
     * only shift the selected flags between slots and never allocate.
     */
    private int buddyCount = 0;
    private BuddyEntry buddies [] = {
        new BuddyEntry(), new BuddyEntry(), new BuddyEntry(), new BuddyEntry(), new BuddyEntry(),
        new BuddyEntry(), new BuddyEntry(), new BuddyEntry(), new BuddyEntry(), new BuddyEntry(),
        new BuddyEntry(), new BuddyEntry(), new BuddyEntry(), new BuddyEntry(), new BuddyEntry(),
        new BuddyEntry(), new BuddyEntry(), new BuddyEntry(), new BuddyEntry(), new BuddyEntry()
    };

    /**
     * Each widget below is created by its get_ method on first use; a null field means that screen
     * has not been built yet.
     */
    private Form setupForm;
    private Form chatForm;
    private Command setupSaveCommand;
    private Command setupCancelCommand;
    private List phrasesList;
    private Command chatPhrasesCommand;
    private Command chatExitCommand;
    private Command phrasesDoneCommand;
    private TextField chatMessageField;
    private Command phrasesOkCommand;
    private Command phrasesAddCommand;
    private TextBox phraseAddBox;
    private Command phraseAddSaveCommand;
    private Command phraseAddCancelCommand;
    private Command phrasesDeleteCommand;
    private Command phrasesSortCommand;
    private Command chatSendCommand;
    private TextField aliasField;
    private Command chatClearCommand;
    private Command chatSetupCommand;
    private ChoiceGroup chatLogChoice;
    private Command chatHelpCommand;
    private Command chatWebsiteCommand;
    private Command phrasesInsertCommand;
    private Command chatAboutCommand;
    private ChoiceGroup alertsChoice;
    private Command chatReplyCommand;
    private Alert noBuddyAlert;
    private Form helpForm;
    private Command helpCloseCommand;
    private Form aboutForm;
    private StringItem aboutText;
    private Command aboutCloseCommand;
    private Command chatCallCommand;
    private Command phrasesEditCommand;
    private TextBox phraseEditBox;
    private Command phraseEditCancelCommand;
    private Command phraseEditSaveCommand;
    private TextField licenseKeyField;
    private Command chatCopyCommand;
    private Command chatUpgradeCommand;
    private Alert correctLicenseAlert;
    private Alert incorrectLicenseAlert;
    private List buddiesList;
    private Command chatBuddiesCommand;
    private Form buddyAddForm;
    private Form buddyEditForm;
    private Command buddiesAddCommand;
    private Command buddiesEditCommand;
    private Command buddiesDeleteCommand;
    private Command buddyAddCancelCommand;
    private Command buddyAddSaveCommand;
    private Command buddyEditCancelCommand;
    private Command buddyEditSaveCommand;
    private Command buddiesDoneCommand;
    private TextField buddyAddNameField;
    private TextField buddyAddNumberField;
    private TextField buddyEditNameField;
    private TextField buddyEditNumberField;
    private List buddiesSelectList;
    private Command buddiesSelectCancelCommand;
    private Command buddiesSelectDoneCommand;
    private Command buddiesSelectManageCommand;
    private Command buddiesCallCommand;
    private Command buddiesCancelCommand;
    private TextField userProfileField;
    private StringItem helpIntroduction;
    private StringItem helpMainForm;
    private StringItem helpMainMenu;
    private StringItem helpSelectBuddies;
    private StringItem helpManageBuddies;
    private StringItem helpPhrases;
    private StringItem helpSetup;
    private StringItem helpNotes;
    private StringItem helpLicensing;
    private Ticker ticker;
    private Command alertCommand;
    private Form shutdownForm;
    private StringItem shutdownText;
    private Command chatRecommendCommand;
    private Alert recommendAlert;
    private Command recommendYesCommand;
    private Command recommendNoCommand;
    private Image buddyImage;
    private Image fontSizeImage;
    private Image saveImage;
    private Image beepImage;
    private Image lightImage;
    private Image vibrateImage;
    private Image phraseImage;
    private StringItem helpInstallation;
    private Image messageImage;
    private Command exitYesCommand;
    private Command exitNoCommand;
    
    /** Sets up the SMS helpers if the phone supports SMS in Java applications. */
    public JiminySMS() {
        // This property belongs to the wireless messaging API, so a null value is treated as no
        // SMS support from Java. The helpers then stay null, and startApp shows an info alert
        // instead of opening a connection.
        if (System.getProperty("wireless.messaging.sms.smsc") != null) {
            smsReceiver = SmsReceiver.getInstance();
            smsSender = SmsSender.getInstance();
            autoStartRegistrar = PushRegistrar.getInstance();
        }
        else {
            smsReceiver = null;
            smsSender = null;
            autoStartRegistrar = null;
        }
    }
    
    /** Called by the system to indicate that a command has been invoked on a particular displayable.
     * @param command the Command that ws invoked
     * @param displayable the Displayable where the command was invoked
     */
    public void commandAction(Command command, Displayable displayable) {
        // Matches first on the screen and then on the Command object by identity, because several
        // screens carry their own separate Save, Cancel and Done commands. Most branches set the
        // next screen before calling the helper, so an alert raised by the helper appears over
        // that screen.
        if (displayable == chatForm) {
            if (command == chatExitCommand) {
                exitMIDlet();
            } else if (command == chatPhrasesCommand) {
                getDisplay().setCurrent(get_listPhrases());
                refreshPhrasesList();
            } else if (command == chatSendCommand) {
                getDisplay().setCurrent(get_formChat());
                // Sends the field text to the selected buddies on application port "16566", the
                // same port startApp opens for receiving, and then empties the field.
                sendMessage(chatMessageField.getString(), "16566");
                chatMessageField.setString("");
            } else if (command == chatClearCommand) {
                getDisplay().setCurrent(get_formChat());
                clearLog();
            } else if (command == chatSetupCommand) {
                // get_formSetup builds every Setup item before focus moves to the profile field
                // and showSettings fills the widgets through their fields.
                getDisplay().setCurrent(get_formSetup());
                getDisplay().setCurrentItem(get_textUserProfile());
                showSettings();
            } else if (command == chatHelpCommand) {
                getDisplay().setCurrent(get_formHelp());
            } else if (command == chatWebsiteCommand) {
                openWebsite();
                getDisplay().setCurrent(get_formChat());
            } else if (command == chatAboutCommand) {
                getDisplay().setCurrent(get_formAbout());
                // The text is rebuilt each time About opens so that the sent-message count is
                // current. get_formAbout must run first because it creates aboutText, and a
                // missing application attribute or system property appears as the word null.
                aboutText.setText(getAppProperty("MIDlet-Vendor") + " " + getAppProperty("MIDlet-Name") + "\n"
                    + "Version " + getAppProperty("MIDlet-Version") + "\n"
                    + "(c) 2006, " + getAppProperty("MIDlet-Vendor") + "\n"
                    + "All rights reserved\n"
                    + "\n"
                    + "Sent messages: " + messagesSent + "\n"
                    + "\n"
                    + "System properties\n"
                    + "Platform: " + System.getProperty("microedition.platform") + "\n"
                    + "Configuration: " + System.getProperty("microedition.configuration") + "\n"
                    + "Profiles: " + System.getProperty("microedition.profiles") + "\n"
                    + "Locale: " + System.getProperty("microedition.locale") + "\n"
                    + "SMSC: " + System.getProperty("wireless.messaging.sms.smsc") + "\n");
            } else if (command == chatCopyCommand) {
                getDisplay().setCurrent(get_formChat());
                // Copy restores the body of the latest sent or received message as it was logged.
                chatMessageField.setString(lastMessage);
            } else if (command == chatBuddiesCommand) {
                // get_listBuddiesSelect must run before refreshBuddiesSelect, which works on the
                // list field directly.
                getDisplay().setCurrent(get_listBuddiesSelect());
                refreshBuddiesSelect();
            } else if (command == chatRecommendCommand) {
                // The question alert has Yes and No commands that come back to this method; after
                // it closes, the chat form is shown.
                getDisplay().setCurrent(get_alertRecommend(), get_formChat());
            }
        } else if (displayable == setupForm) {
            if (command == setupSaveCommand) {
                getDisplay().setCurrent(get_formChat());
                // Save copies the widgets into the fields and re-checks the license key.
                readSettings();
            } else if (command == setupCancelCommand) {
                getDisplay().setCurrent(get_formChat());
            }
        } else if (displayable == phraseAddBox) {
            if (command == phraseAddSaveCommand) {
                getDisplay().setCurrent(get_listPhrases());
                addPhrase(phraseAddBox.getString());
            } else if (command == phraseAddCancelCommand) {
                getDisplay().setCurrent(get_listPhrases());
            }
        } else if (displayable == phrasesList) {
            if (command == phrasesAddCommand) {
                // The text box is created before resetPhraseAdd clears it through the field.
                getDisplay().setCurrent(get_textPhraseAdd());
                resetPhraseAdd();
            } else if (command == phrasesDoneCommand) {
                getDisplay().setCurrent(get_formChat());
                // Done copies the edited list into phrases[] so that saveSettings later writes the
                // new set.
                storePhrases();
            } else if (command == phrasesDeleteCommand) {
                getDisplay().setCurrent(get_listPhrases());
                deletePhrase();
            } else if (command == phrasesInsertCommand) {
                getDisplay().setCurrent(get_formChat());
                // storePhrases runs before insertPhrase because insertPhrase reads phrases[] by
                // the list's selected index. Without it, a phrase added or deleted since the last
                // Done would shift the indices and insert a different phrase.
                storePhrases();
                insertPhrase();
            } else if (command == phrasesEditCommand) {
                // Edit is ignored on an empty list, where there is no selected row to load.
                if (phrasesList.size() > 0) {
                    getDisplay().setCurrent(get_textPhraseEdit());
                    loadPhraseForEdit();
                }
            }
        } else if (displayable == helpForm) {
            if (command == helpCloseCommand) {
                getDisplay().setCurrent(get_formChat());
            }
        } else if (displayable == aboutForm) {
            if (command == aboutCloseCommand) {
                getDisplay().setCurrent(get_formChat());
            }
        } else if (displayable == phraseEditBox) {
            if (command == phraseEditCancelCommand) {
                getDisplay().setCurrent(get_listPhrases());
            } else if (command == phraseEditSaveCommand) {
                getDisplay().setCurrent(get_listPhrases());
                savePhraseEdit();
            }
        } else if (displayable == buddiesList) {
            if (command == buddiesDeleteCommand) {
                getDisplay().setCurrent(get_listBuddies());
                // The deleted row's selected flag is dropped and the later flags move down one
                // slot.
                deleteBuddy();
            } else if (command == buddiesEditCommand) {
                // Edit on an empty list is ignored; otherwise the edit form is built before
                // loadBuddyForEdit fills its fields.
                if (buddiesList.size() > 0) {
                    getDisplay().setCurrent(get_formBuddyEdit());
                    getDisplay().setCurrentItem(get_textBuddyEditName());
                    loadBuddyForEdit();
                }
            } else if (command == buddiesAddCommand) {
                getDisplay().setCurrent(get_formBuddyAdd());
                getDisplay().setCurrentItem(get_textBuddyAddName());
                // get_formBuddyAdd has built both add fields, which clearBuddyFields empties
                // through their fields.
                clearBuddyFields();
            } else if (command == buddiesDoneCommand) {
                getDisplay().setCurrent(get_listBuddiesSelect());
                // storeBuddies must come before refreshBuddiesSelect, because the select list is
                // rebuilt from buddies[] and the manage list's changes have to be copied in first.
                storeBuddies();
                refreshBuddiesSelect();
            } else if (command == buddiesCallCommand) {
                getDisplay().setCurrent(get_listBuddies());
                callBuddy();
            }
        } else if (displayable == buddyEditForm) {
            if (command == buddyEditCancelCommand) {
                getDisplay().setCurrent(get_listBuddies());
            } else if (command == buddyEditSaveCommand) {
                getDisplay().setCurrent(get_listBuddies());
                saveBuddyEdit();
            }
        } else if (displayable == buddyAddForm) {
            if (command == buddyAddSaveCommand) {
                getDisplay().setCurrent(get_listBuddies());
                // The number goes through StringUtil.normalizeNumber before it is stored, so the
                // list row holds the normalized form.
                addBuddy(buddyAddNameField.getString(), StringUtil.normalizeNumber(buddyAddNumberField.getString()));
            } else if (command == buddyAddCancelCommand) {
                getDisplay().setCurrent(get_listBuddies());
            }
        } else if (displayable == buddiesSelectList) {
            if (command == buddiesSelectDoneCommand) {
                getDisplay().setCurrent(get_formChat());
                // Done reads the ticks back into buddies[].selected; rows and array slots
                // correspond because refreshBuddiesSelect built the rows in array order.
                storeBuddySelection();
            } else if (command == buddiesSelectManageCommand) {
                getDisplay().setCurrent(get_listBuddies());
                // The current ticks are saved before Manage opens, because add and delete there
                // shift the selected flags by position and must start from the latest selection.
                storeBuddySelection();
                refreshBuddiesList();
            } else if (command == List.SELECT_COMMAND) {
                get_listBuddiesSelect().getSelectedIndex();
            }
        } else if (displayable == recommendAlert) {
            if (command == recommendYesCommand) {
                getDisplay().setCurrent(get_formChat());
                // Yes sends the recommendation text to the selected buddies through the normal
                // send path.
                sendRecommendation();
            } else if (command == recommendNoCommand) {
                getDisplay().setCurrent(get_formChat());
            }
        } else if (displayable == splashScreen && command == SplashScreen.dismissCommand) {
            // Handles the splash dismiss, which opens the chat form.
            getDisplay().setCurrent(get_formChat());
        }
    }
    
    /** Shows the splash screen. */
    private void showSplash() {
        getDisplay().setCurrent(get_splashSplash());
    }
    
    /** This method can be called to exit the MIDlet.
     *  The MIDlet state must be switched to "destroyed" by calling destroyApp(true)
     *  and then destroyed by calling notifyDestroyed() in the MIDlet.
     */
    public void exitMIDlet() {
        // The shutting-down form is shown while destroyApp saves settings and closes the
        // connection; notifyDestroyed then tells the platform that the MIDlet has finished.
        getDisplay().setCurrent(get_formShuttingDown());
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Returns the display instance.
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }
    
    /** Returns an initiliazed instance of setupForm component.
     * @return the initialized component instance
     */
    public Form get_formSetup() {
        // The items are created through their accessors, so once this form exists every widget
        // that showSettings and readSettings touch also exists.
        if (setupForm == null) {
            setupForm = new Form("Setup", new Item[] { get_textUserProfile(), get_textAlias(), get_choiceChatLog(), get_choiceAlerts(), get_textLicenseKey() });
            setupForm.addCommand(get_cmdSetupSave());
            setupForm.addCommand(get_cmdSetupCancel());
            setupForm.setCommandListener(this);
        }
        return setupForm;
    }
    
    /**
     * Returns an initiliazed instance of setupSaveCommand component.
     * 
     * @return the initialized component instance
     */
    public Command get_cmdSetupSave() {
        if (setupSaveCommand == null) {
            // Within a command type a lower priority number means a more important command; the
            // platform uses this to order menus and softkeys, and the same convention holds for
            // every command below.
            setupSaveCommand = new Command("Save", Command.OK, 10);
        }
        return setupSaveCommand;
    }
    
    /** Returns an initiliazed instance of setupCancelCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdSetupCancel() {
        if (setupCancelCommand == null) {
            setupCancelCommand = new Command("Cancel", Command.BACK, 20);
        }
        return setupCancelCommand;
    }
    
    /** Returns an initiliazed instance of chatPhrasesCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatPhrases() {
        if (chatPhrasesCommand == null) {
            chatPhrasesCommand = new Command("Phrases", Command.SCREEN, 30);
        }
        return chatPhrasesCommand;
    }
    
    /** Returns an initiliazed instance of chatExitCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatExit() {
        if (chatExitCommand == null) {
            // The EXIT type lets the platform map this command to its usual exit position, and
            // priority 90 ranks it below the other chat commands.
            chatExitCommand = new Command("Exit", Command.EXIT, 90);
        }
        return chatExitCommand;
    }
    
    /** Returns an initiliazed instance of phrasesDoneCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdPhrasesDone() {
        if (phrasesDoneCommand == null) {
            phrasesDoneCommand = new Command("Done", Command.BACK, 20);
        }
        return phrasesDoneCommand;
    }
    
    /** Returns an initiliazed instance of chatMessageField component.
     * @return the initialized component instance
     */
    public TextField get_textChatMessage() {
        if (chatMessageField == null) {
            // Message input of up to 400 characters with sentence capitals. It is the only item
            // the chat form starts with, which fixes chatStart at 1.
            chatMessageField = new TextField("", "", 400, TextField.INITIAL_CAPS_SENTENCE);
        }
        return chatMessageField;
    }
    
    /** Returns an initiliazed instance of phrasesOkCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdPhrasesOk() {
        if (phrasesOkCommand == null) {
            phrasesOkCommand = new Command("Ok", Command.OK, 10);
        }
        return phrasesOkCommand;
    }
    
    /** Returns an initiliazed instance of phrasesAddCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdPhrasesAdd() {
        if (phrasesAddCommand == null) {
            phrasesAddCommand = new Command("Add", Command.SCREEN, 30);
        }
        return phrasesAddCommand;
    }
    
    /** Returns an initiliazed instance of phraseAddBox component.
     * @return the initialized component instance
     */
    public TextBox get_textPhraseAdd() {
        if (phraseAddBox == null) {
            // Phrases may be at most 120 characters, the same limit as the edit box.
            phraseAddBox = new TextBox("Add Phrase", "", 120, TextField.INITIAL_CAPS_SENTENCE);
            phraseAddBox.addCommand(get_cmdPhraseAddSave());
            phraseAddBox.addCommand(get_cmdPhraseAddCancel());
            phraseAddBox.setCommandListener(this);
        }
        return phraseAddBox;
    }
    
    /** Returns an initiliazed instance of phraseAddSaveCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdPhraseAddSave() {
        if (phraseAddSaveCommand == null) {
            phraseAddSaveCommand = new Command("Save", Command.OK, 10);
        }
        return phraseAddSaveCommand;
    }

    /** Returns an initiliazed instance of phraseAddCancelCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdPhraseAddCancel() {
        if (phraseAddCancelCommand == null) {
            phraseAddCancelCommand = new Command("Cancel", Command.BACK, 20);
        }
        return phraseAddCancelCommand;
    }
    
    /** Returns an initiliazed instance of phrasesDeleteCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdPhrasesDelete() {
        if (phrasesDeleteCommand == null) {
            phrasesDeleteCommand = new Command("Delete", Command.SCREEN, 40);
        }
        return phrasesDeleteCommand;
    }

    /** Returns an initiliazed instance of phrasesSortCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdPhrasesSort() {
        if (phrasesSortCommand == null) {
            phrasesSortCommand = new Command("Sort (TBA)", "Sort Phrases (TBA)", Command.SCREEN, 50);
        }
        return phrasesSortCommand;
    }
    
    /** Returns an initiliazed instance of chatSendCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatSend() {
        if (chatSendCommand == null) {
            chatSendCommand = new Command("Send", Command.OK, 10);
        }
        return chatSendCommand;
    }
    
    /** Returns an initiliazed instance of splashImage component.
     * @return the initialized component instance
     */
    public Image get_imageSplash() {
        if (splashImage == null) {
            try {
                // If the resource is missing or unreadable, the error is printed and null is
                // returned. The field stays null, so the next call tries to load the image again;
                // the other image accessors below work the same way.
                splashImage = Image.createImage("/icons/SplashIcon.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return splashImage;
    }
    
    /** Returns an initiliazed instance of aliasField component.
     * @return the initialized component instance
     */
    public TextField get_textAlias() {
        if (aliasField == null) {
            aliasField = new TextField("Alias", null, 120, TextField.INITIAL_CAPS_SENTENCE);
        }
        return aliasField;
    }
    
    /** Returns an initiliazed instance of chatClearCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatClear() {
        if (chatClearCommand == null) {
            chatClearCommand = new Command("Clear Log", Command.SCREEN, 40);
        }
        return chatClearCommand;
    }

    /** Returns an initiliazed instance of fontSmall component.
     * @return the initialized component instance
     */
    public Font get_fontSmall() {
        if (fontSmall == null) {
            // Proportional plain fonts; the platform may substitute another size where small or
            // medium is not available.
            fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return fontSmall;
    }
    
    /** Returns an initiliazed instance of chatSetupCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatSetup() {
        if (chatSetupCommand == null) {
            chatSetupCommand = new Command("Setup", Command.SCREEN, 50);
        }
        return chatSetupCommand;
    }
    
    /** Returns an initiliazed instance of chatLogChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_choiceChatLog() {
        if (chatLogChoice == null) {
            // Element order is fixed: 0 show number or buddy, 1 small font, 2 save log;
            // showSettings and readSettings address the elements by these indices.
            chatLogChoice = new ChoiceGroup("Chat log", Choice.MULTIPLE, new String[] { "Show number or buddy", "Small font", "Save" }, new Image[]{get_imageBuddy(), get_imageFontSize(), get_imageSave()});
            // All elements start unticked; showSettings overwrites them each time Setup opens.
            chatLogChoice.setSelectedFlags(new boolean[] { false, false, false });
        }
        return chatLogChoice;
    }
    
    /** Returns an initiliazed instance of chatHelpCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatHelp() {
        if (chatHelpCommand == null) {
            chatHelpCommand = new Command("Help", Command.SCREEN, 60);
        }
        return chatHelpCommand;
    }

    /** Returns an initiliazed instance of chatWebsiteCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatAbiro() {
        if (chatWebsiteCommand == null) {
            chatWebsiteCommand = new Command("Examplesoft", Command.SCREEN, 80);
        }
        return chatWebsiteCommand;
    }
    
    /** Returns an initiliazed instance of splashScreen component.
     * @return the initialized component instance
     */
    public SplashScreen get_splashSplash() {
        if (splashScreen == null) {
            // The SplashScreen receives the Display so it can manage the screen itself; duration
            // is in milliseconds, and its dismissCommand is delivered to commandAction.
            splashScreen = new SplashScreen(getDisplay());
            splashScreen.setCommandListener(this);
            splashScreen.setImage(get_imageSplash());
            splashScreen.duration = 3000;
            splashScreen.setTitle(getAppProperty("MIDlet-Name") + " " + getAppProperty("MIDlet-Version"));
        }
        return splashScreen;
    }
    
    /** Returns an initiliazed instance of phrasesInsertCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdPhrasesInsert() {
        if (phrasesInsertCommand == null) {
            phrasesInsertCommand = new Command("Insert", Command.SCREEN, 10);
        }
        return phrasesInsertCommand;
    }
    
    /** Returns an initiliazed instance of phrasesList component.
     * @return the initialized component instance
     */
    public List get_listPhrases() {
        if (phrasesList == null) {
            // Starts with a single placeholder row, which refreshPhrasesList removes with
            // deleteAll before it adds the stored phrases.
            phrasesList = new List("Phrases", Choice.IMPLICIT, new String[] { "empty" }, new Image[]{ null });
            phrasesList.addCommand(get_cmdPhrasesDone());
            phrasesList.addCommand(get_cmdPhrasesAdd());
            phrasesList.addCommand(get_cmdPhrasesDelete());
            phrasesList.addCommand(get_cmdPhrasesInsert());
            phrasesList.addCommand(get_cmdPhrasesEdit());
            phrasesList.setCommandListener(this);
            phrasesList.setSelectedFlags(new boolean[] { false });
            // Making Insert the select command means that pressing select on a row inserts that
            // phrase.
            phrasesList.setSelectCommand(get_cmdPhrasesInsert());
        }
        return phrasesList;
    }
  
    /** Returns an initiliazed instance of chatAboutCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatAbout() {
        if (chatAboutCommand == null) {
            chatAboutCommand = new Command("About", Command.SCREEN, 70);
        }
        return chatAboutCommand;
    }
    
    /** Returns an initiliazed instance of alertsChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_choiceAlerts() {
        if (alertsChoice == null) {
            // Element order is fixed: 0 beep, 1 light, 2 vibrate, 3 auto-start, matching the
            // indices used by showSettings and readSettings.
            alertsChoice = new ChoiceGroup("Alerts", Choice.MULTIPLE, new String[] { "Beep", "Light", "Vibrate", "Auto-start" }, new Image[]{ get_imageBeep(), get_imageLight(), get_imageVibrate(), get_imageMessage() });
            alertsChoice.setSelectedFlags(new boolean[] { false, false, false, false });
        }
        return alertsChoice;
    }
    
    /** Returns an initiliazed instance of chatForm component.
     * @return the initialized component instance
     */
    public Form get_formChat() {
        if (chatForm == null) {
            // The form has no title, and the input field is appended first so it stays at index 0
            // above every log entry inserted at chatStart.
            chatForm = new Form(null);
            chatForm.append(get_textChatMessage());
            chatForm.addCommand(get_cmdChatExit());
            chatForm.addCommand(get_cmdChatPhrases());
            chatForm.addCommand(get_cmdChatSend());
            chatForm.addCommand(get_cmdChatClear());
            chatForm.addCommand(get_cmdChatSetup());
            chatForm.addCommand(get_cmdChatHelp());
            chatForm.addCommand(get_cmdChatAbiro());
            chatForm.addCommand(get_cmdChatAbout());
            chatForm.addCommand(get_cmdChatCopy());
            chatForm.addCommand(get_cmdChatBuddies());
            chatForm.addCommand(get_cmdChatRecommend());
            chatForm.setCommandListener(this);
        }
        return chatForm;
    }
    
    /** Returns an initiliazed instance of chatReplyCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatReply() {
        if (chatReplyCommand == null) {
            chatReplyCommand = new Command("Reply", "Reply to Sender", Command.SCREEN, 20);
        }
        return chatReplyCommand;
    }
    
    /** Returns an initiliazed instance of noBuddyAlert component.
     * @return the initialized component instance
     */
    public Alert get_alertNoBuddySelected() {
        if (noBuddyAlert == null) {
            noBuddyAlert = new Alert("No Buddy Selected", "You haven't selected who should receive this message.", null, AlertType.WARNING);
            // With FOREVER the alert stays until the user dismisses it and then returns to the
            // screen that was current.
            noBuddyAlert.setTimeout(Alert.FOREVER);
        }
        return noBuddyAlert;
    }

    /** Returns an initiliazed instance of fontMedium component.
     * @return the initialized component instance
     */
    public Font get_fontMedium() {
        if (fontMedium == null) {
            fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        return fontMedium;
    }
    
    /** Returns an initiliazed instance of helpForm component.
     * @return the initialized component instance
     */
    public Form get_formHelp() {
        if (helpForm == null) {
            // Items appear in this array's order, which puts Licensing before the sections that
            // refer back to it.
            helpForm = new Form("Help", new Item[] { get_stringHelpIntroduction(), get_stringHelpInstallation(), get_stringHelpLicensing(), get_stringHelpMainForm(), get_stringHelpMainMenu(), get_stringHelpSelectBuddies(), get_stringHelpManageBuddies(), get_stringHelpPhrases(), get_stringHelpNotes(), get_stringHelpSetup() });
            helpForm.addCommand(get_cmdHelpClose());
            helpForm.setCommandListener(this);
        }
        return helpForm;
    }
    
    /**
     * Returns an initiliazed instance of helpCloseCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdHelpClose() {
        if (helpCloseCommand == null) {
            helpCloseCommand = new Command("Close", Command.OK, 1);
        }
        return helpCloseCommand;
    }
    
    /** Returns an initiliazed instance of aboutForm component.
     * @return the initialized component instance
     */
    public Form get_formAbout() {
        if (aboutForm == null) {
            aboutForm = new Form("About", new Item[] { get_stringAbout() });
            aboutForm.addCommand(get_cmdAboutClose());
            aboutForm.setCommandListener(this);
            // The About form is the only one here that carries a ticker.
            aboutForm.setTicker(get_tickerAbiroAd());
        }
        return aboutForm;
    }

    /**
     * Returns an initiliazed instance of aboutCloseCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdAboutClose() {
        if (aboutCloseCommand == null) {
            aboutCloseCommand = new Command("Close", Command.OK, 1);
        }
        return aboutCloseCommand;
    }
    
    /** Returns an initiliazed instance of aboutText component.
     * @return the initialized component instance
     */
    public StringItem get_stringAbout() {
        if (aboutText == null) {
            aboutText = new StringItem("", "");
        }
        return aboutText;
    }

    /** Returns an initiliazed instance of chatCallCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatCall() {
        if (chatCallCommand == null) {
            chatCallCommand = new Command("Call", "Call Recipient", Command.SCREEN, 25);
        }
        return chatCallCommand;
    }
  
    /** Returns an initiliazed instance of phrasesEditCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdPhrasesEdit() {
        if (phrasesEditCommand == null) {
            phrasesEditCommand = new Command("Edit", Command.SCREEN, 35);
        }
        return phrasesEditCommand;
    }
    
    /** Returns an initiliazed instance of phraseEditBox component.
     * @return the initialized component instance
     */
    public TextBox get_textPhraseEdit() {
        if (phraseEditBox == null) {
            phraseEditBox = new TextBox("Edit Phrase", "", 120, TextField.INITIAL_CAPS_SENTENCE);
            phraseEditBox.addCommand(get_cmdPhraseEditCancel());
            phraseEditBox.addCommand(get_cmdPhraseEditSave());
            phraseEditBox.setCommandListener(this);
        }
        return phraseEditBox;
    }

    /** Returns an initiliazed instance of phraseEditCancelCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdPhraseEditCancel() {
        if (phraseEditCancelCommand == null) {
            phraseEditCancelCommand = new Command("Cancel", Command.BACK, 20);
        }
        return phraseEditCancelCommand;
    }

    /** Returns an initiliazed instance of phraseEditSaveCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdPhraseEditSave() {
        if (phraseEditSaveCommand == null) {
            phraseEditSaveCommand = new Command("Save", Command.OK, 10);
        }
        return phraseEditSaveCommand;
    }
    
    /** Returns an initiliazed instance of licenseKeyField component.
     * @return the initialized component instance
     */
    public TextField get_textLicenseKey() {
        if (licenseKeyField == null) {
            // PASSWORD masks the input, SENSITIVE asks the platform not to keep the text for
            // reuse, and NON_PREDICTIVE turns off word prediction; the key can be up to 40
            // characters.
            licenseKeyField = new TextField("License key", "", 40, TextField.NON_PREDICTIVE | TextField.SENSITIVE | TextField.PASSWORD);
        }
        return licenseKeyField;
    }

    /** Returns an initiliazed instance of chatCopyCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatCopy() {
        if (chatCopyCommand == null) {
            chatCopyCommand = new Command("Copy", Command.SCREEN, 27);
        }
        return chatCopyCommand;
    }

    /** Returns an initiliazed instance of chatUpgradeCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatUpgrade() {
        if (chatUpgradeCommand == null) {
    chatUpgradeCommand = new Command("Upgrade", Command.SCREEN, 85);
        }
        return chatUpgradeCommand;
    }

    /** Returns an initiliazed instance of correctLicenseAlert component.
     * @return the initialized component instance
     */
    public Alert get_alertCorrectLicenseKey() {
        if (correctLicenseAlert == null) {
            correctLicenseAlert = new Alert("Correct License Key", "A correct license key has been detected. You can now use Jiminy! SMS without any limitations.\n\nPlease save the license key somewhere safe, if for some reason it gets erased (can accidentally happen e.g. when upgrading to a new version of Jiminy! SMS).", null, AlertType.INFO);
            correctLicenseAlert.setTimeout(Alert.FOREVER);
        }
        return correctLicenseAlert;
    }
    
    /** Returns an initiliazed instance of incorrectLicenseAlert component.
     * @return the initialized component instance
     */
    public Alert get_alertIncorrectLicenseKey() {
        if (incorrectLicenseAlert == null) {
            // The 30 in this text matches the limit set by updateLicenseState, so both must change
            // together.
            incorrectLicenseAlert = new Alert("Incorrect License Key", "The license key is incorrect or missing. Jiminy! SMS will be able to send up to 30 messages before you will get reminders about licensing. Jiminy! SMS will still function, but you will be reminded every time you send a message from that moment on.\n\nSee Help / Licensing for information about how to obtain a license key.", null, AlertType.WARNING);
            incorrectLicenseAlert.setTimeout(Alert.FOREVER);
        }
        return incorrectLicenseAlert;
    }    
    
    /**
     * Returns an initiliazed instance of buddiesList component.
     * @return the initialized component instance
     */
    public List get_listBuddies() {
        if (buddiesList == null) {
            // Rows have the form "name / number" from formatBuddy; buddyName and buddyNumber parse
            // them back, and the placeholder row is removed by refreshBuddiesList.
            buddiesList = new List("Manage Buddies", Choice.IMPLICIT, new String[] { "empty" }, new Image[]{ null });
            buddiesList.addCommand(get_cmdBuddiesAdd());
            buddiesList.addCommand(get_cmdBuddiesEdit());
            buddiesList.addCommand(get_cmdBuddiesDelete());
            buddiesList.addCommand(get_cmdBuddiesDone());
            buddiesList.addCommand(get_cmdBuddiesCall());
            buddiesList.setCommandListener(this);
            buddiesList.setSelectedFlags(new boolean[] { false });
            // Pressing select on a buddy row fires Edit.
            buddiesList.setSelectCommand(get_cmdBuddiesEdit());
        }
        return buddiesList;
    }

    /**
     * Returns an initiliazed instance of chatBuddiesCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatBuddies() {
        if (chatBuddiesCommand == null) {
            chatBuddiesCommand = new Command("Buddies", Command.SCREEN, 28);
        }
        return chatBuddiesCommand;
    }    

    /**
     * Returns an initiliazed instance of buddyAddForm component.
     * @return the initialized component instance
     */
    public Form get_formBuddyAdd() {
        if (buddyAddForm == null) {
            buddyAddForm = new Form("Add Buddy", new Item[] { get_textBuddyAddName(), get_textBuddyAddNumber() });
            buddyAddForm.addCommand(get_cmdBuddyAddCancel());
            buddyAddForm.addCommand(get_cmdBuddyAddSave());
            buddyAddForm.setCommandListener(this);
        }
        return buddyAddForm;
    }

    /**
     * Returns an initiliazed instance of buddyEditForm component.
     * @return the initialized component instance
     */
    public Form get_formBuddyEdit() {
        if (buddyEditForm == null) {
            buddyEditForm = new Form("Edit Buddy", new Item[] { get_textBuddyEditName(), get_textBuddyEditNumber() });
            buddyEditForm.addCommand(get_cmdBuddyEditCancel());
            buddyEditForm.addCommand(get_cmdBuddyEditSave());
            buddyEditForm.setCommandListener(this);
        }
        return buddyEditForm;
    }
    
    /** Returns an initiliazed instance of buddiesAddCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdBuddiesAdd() {
        if (buddiesAddCommand == null) {
            buddiesAddCommand = new Command("Add", Command.SCREEN, 10);
        }
        return buddiesAddCommand;
    }

    /** Returns an initiliazed instance of buddiesEditCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdBuddiesEdit() {
        if (buddiesEditCommand == null) {
            buddiesEditCommand = new Command("Edit", Command.SCREEN, 20);
        }
        return buddiesEditCommand;
    }

    /** Returns an initiliazed instance of buddiesDeleteCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdBuddiesDelete() {
        if (buddiesDeleteCommand == null) {
            buddiesDeleteCommand = new Command("Delete", Command.SCREEN, 30);
        }
        return buddiesDeleteCommand;
    }

    /**
     * Returns an initiliazed instance of buddyAddCancelCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdBuddyAddCancel() {
        if (buddyAddCancelCommand == null) {
            buddyAddCancelCommand = new Command("Cancel", Command.BACK, 20);
        }
        return buddyAddCancelCommand;
    }

    /**
     * Returns an initiliazed instance of buddyAddSaveCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdBuddyAddSave() {
        if (buddyAddSaveCommand == null) {
            buddyAddSaveCommand = new Command("Save", Command.OK, 10);
        }
        return buddyAddSaveCommand;
    }

    /**
     * Returns an initiliazed instance of buddyEditCancelCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdBuddyEditCancel() {
        if (buddyEditCancelCommand == null) {
            buddyEditCancelCommand = new Command("Cancel", Command.BACK, 20);
        }
        return buddyEditCancelCommand;
    }
    
    /**
     * Returns an initiliazed instance of buddyEditSaveCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdBuddyEditSave() {
        if (buddyEditSaveCommand == null) {
            buddyEditSaveCommand = new Command("Save", Command.OK, 10);
        }
        return buddyEditSaveCommand;
    }
    
    /** Returns an initiliazed instance of buddiesDoneCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdBuddiesDone() {
        if (buddiesDoneCommand == null) {
            buddiesDoneCommand = new Command("Done", Command.BACK, 5);
        }
        return buddiesDoneCommand;
    }

    /** Returns an initiliazed instance of buddyAddNameField component.
     * @return the initialized component instance
     */
    public TextField get_textBuddyAddName() {
        if (buddyAddNameField == null) {
            buddyAddNameField = new TextField("Name or alias", "", 120, TextField.INITIAL_CAPS_SENTENCE);
        }
        return buddyAddNameField;
    }

    /** Returns an initiliazed instance of buddyAddNumberField component.
     * @return the initialized component instance
     */
    public TextField get_textBuddyAddNumber() {
        if (buddyAddNumberField == null) {
            // PHONENUMBER limits the input to phone-number characters, and the platform may offer
            // its phone book for filling it.
            buddyAddNumberField = new TextField("Phone number", null, 120, TextField.PHONENUMBER);
        }
        return buddyAddNumberField;
    }

    /** Returns an initiliazed instance of buddyEditNameField component.
     * @return the initialized component instance
     */
    public TextField get_textBuddyEditName() {
        if (buddyEditNameField == null) {
            buddyEditNameField = new TextField("Name or alias", null, 120, TextField.INITIAL_CAPS_SENTENCE);
        }
        return buddyEditNameField;
    }

    /** Returns an initiliazed instance of buddyEditNumberField component.
     * @return the initialized component instance
     */
    public TextField get_textBuddyEditNumber() {
        if (buddyEditNumberField == null) {
            buddyEditNumberField = new TextField("Phone number", null, 120, TextField.PHONENUMBER);
        }
        return buddyEditNumberField;
    }

    /**
     * Returns an initiliazed instance of buddiesSelectList component.
     * @return the initialized component instance
     */
    public List get_listBuddiesSelect() {
        if (buddiesSelectList == null) {
            // MULTIPLE makes each row a tick box, and row i's tick mirrors buddies[i].selected.
            buddiesSelectList = new List("Select Buddies", Choice.MULTIPLE, new String[] { "empty" }, new Image[]{ null });
            buddiesSelectList.addCommand(get_cmdBuddiesSelectDone());
            buddiesSelectList.addCommand(get_cmdBuddiesSelectManage());
            buddiesSelectList.setCommandListener(this);
            buddiesSelectList.setSelectedFlags(new boolean[] { false });
        }
        return buddiesSelectList;
    }

    /**
     * Returns an initiliazed instance of buddiesSelectCancelCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdBuddiesSelectCancel() {
        if (buddiesSelectCancelCommand == null) {
            buddiesSelectCancelCommand = new Command("Cancel", Command.BACK, 100);
        }
        return buddiesSelectCancelCommand;
    }

    /**
     * Returns an initiliazed instance of buddiesSelectDoneCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdBuddiesSelectDone() {
        if (buddiesSelectDoneCommand == null) {
            buddiesSelectDoneCommand = new Command("Done", Command.BACK, 10);
        }
        return buddiesSelectDoneCommand;
    }

    /**
     * Returns an initiliazed instance of buddiesSelectManageCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdBuddiesSelectManage() {
        if (buddiesSelectManageCommand == null) {
            buddiesSelectManageCommand = new Command("Manage", Command.SCREEN, 20);
        }
        return buddiesSelectManageCommand;
    }

    /** Returns an initiliazed instance of buddiesCallCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdBuddiesCall() {
        if (buddiesCallCommand == null) {
            buddiesCallCommand = new Command("Call", Command.SCREEN, 40);
        }
        return buddiesCallCommand;
    }

    /** Returns an initiliazed instance of buddiesCancelCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdBuddiesCancel() {
        if (buddiesCancelCommand == null) {
            buddiesCancelCommand = new Command("Cancel", Command.BACK, 100);
        }
        return buddiesCancelCommand;
    }

    /** Returns an initiliazed instance of userProfileField component.
     * @return the initialized component instance
     */
    public TextField get_textUserProfile() {
        if (userProfileField == null) {
            userProfileField = new TextField("User profile", "", 400, TextField.INITIAL_CAPS_SENTENCE);
        }
        return userProfileField;
    }

    /** Returns an initiliazed instance of helpIntroduction component.
     * @return the initialized component instance
     */
    public StringItem get_stringHelpIntroduction() {
        if (helpIntroduction == null) {
            helpIntroduction = new StringItem("Introduction", "\nJiminy! SMS is a simple to use tool for chatting via SMS. Your buddies are identified by their phone numbers, and you can easily look up contacts in your phone book to add as buddies. \n\nIt's most useful if you have a subscription with free SMSs. It uses your existing SMS service, so whatever you are charged for that will be the same for Jiminy! SMS. If it's nothing, then it's nothing for Jiminy! SMS too.\n\nSimilar to other chat applications it will store messages in a chat log and you can set up buddies and phrases for easy access. You can also set up how you should get notified of new messages etc. All settings (in Buddies, Phrases and Setup) are saved persistently, so you can safely exit the application without losing any data, including the latest messages in the chat log.\n\nAs messages sent from Jiminy! don't arrive in the normal Inbox of the recipient's phone, all involved in a Jiminy! chat session must use Jiminy!.\n\nIf your phone supports it, Jiminy! can automatically start on incoming messages addressed to Jiminy!. This means you can exit Jiminy! and still get notified of new messages from other users.");
            helpIntroduction.setFont(get_fontSmall());
        }
        return helpIntroduction;
    }

    /** Returns an initiliazed instance of helpMainForm component.
     * @return the initialized component instance
     */
    public StringItem get_stringHelpMainForm() {
        if (helpMainForm == null) {
            helpMainForm = new StringItem("Main Form", "\nAt the top you see the input field where you enter your outgoing messages. All sent and received messages will then appear in the chat log below. If the main form is filled up with messages you can scroll down in the list.\n\nTo send a message you just enter some text and perform Send.");
            helpMainForm.setFont(get_fontSmall());
        }
        return helpMainForm;
    }

    /** Returns an initiliazed instance of helpMainMenu component.
     * @return the initialized component instance
     */
    public StringItem get_stringHelpMainMenu() {
        if (helpMainMenu == null) {
            helpMainMenu = new StringItem("Main Menu", "\nDepending on phone some of these menu entries might be placed on softkeys.\n\nSend: Sends the entered messages to all selected buddies\nCopy: Copies the last sent or received message as a basis for a new message\nBuddies: Enables selecting, adding, editing, deleting and calling buddies\nPhrases: Enables adding, editing and deleting phrases for quicker message writing\nClear Log: Clears the chat log\nRecommend: Sends a recommendation message with a link to download Jiminy! SMS to selected buddies\nSetup: Configures user preferences\nHelp: This text\nAbout: Provides information about the application, including some information about the phone you are running Jiminy! on\nExamplesoft: Goes to Examplesoft's mobile site\nExit: Exits Jiminy! SMS");
            helpMainMenu.setFont(get_fontSmall());
        }
        return helpMainMenu;
    }

    /** Returns an initiliazed instance of helpSelectBuddies component.
     * @return the initialized component instance
     */
    public StringItem get_stringHelpSelectBuddies() {
        if (helpSelectBuddies == null) {
            helpSelectBuddies = new StringItem("Select Buddies", "\nYou reach this form by choosing Buddies in the main menu. You select which buddies you want to send messages to. A message is sent to all selected buddies simultaneously.\n\nManage: Opens a new form for managing buddies\nDone: Exits back to the main form");
            helpSelectBuddies.setFont(get_fontSmall());
        }
        return helpSelectBuddies;
    }

    /** Returns an initiliazed instance of helpManageBuddies component.
     * @return the initialized component instance
     */
    public StringItem get_stringHelpManageBuddies() {
        if (helpManageBuddies == null) {
            // The cap of 20 buddies described here matches the capacity checks in addBuddy and the
            // size of the buddies array.
            helpManageBuddies = new StringItem("Manage Buddies", "\nYou come here from Select Buddies when you select Manage. Here you can add, edit, delete and call buddies. Buddies are automatically sorted. You can save up to 20 buddies. You can't overwrite existing buddies with the same name.\n\nNote that if you want the buddy's phone number replaced by that buddy's name you need to add a fully qualified number with \"+\" and country code, even if you send to a buddy in your own country.\n\nAdd: Adds a new buddy\nEdit: Edits an existing buddy\nDelete: Deletes an existing buddy\nCall: Calls a buddy; many phones also support sending SMS, save a contact etc via this function\nDone: Exits back the Select Buddies form");
            helpManageBuddies.setFont(get_fontSmall());
        }
        return helpManageBuddies;
    }
 
    /** Returns an initiliazed instance of helpPhrases component.
     * @return the initialized component instance
     */
    public StringItem get_stringHelpPhrases() {
        if (helpPhrases == null) {
            // The cap of 20 phrases matches the capacity check in addPhrase and the size of the
            // phrases array.
            helpPhrases = new StringItem("Phrases", "\nHere you can add your own custom phrases for quicker chatting. After inserting a phrase you can edit it on the main form. Phrases are automatically sorted. You can save up to 20 phrases.\n\nInsert: Inserts a phrase into the message field on the main form; you can also click on the Select button\nAdd: Adds a new phrase\nEdit: Edits an existing phrase\nDelete: Deletes an existing phrase\nDone: Exits back to the main form");
            helpPhrases.setFont(get_fontSmall());
        }
        return helpPhrases;
    }

    /** Returns an initiliazed instance of helpSetup component.
     * @return the initialized component instance
     */
    public StringItem get_stringHelpSetup() {
        if (helpSetup == null) {
            // The 20 saved log messages described here match the cap in saveSettings.
            helpSetup = new StringItem("Setup", "\nSetup provides options that control your experience of Jiminy!.\n\nUser profile: Enter any message here that others can request by sending '@p' to your phone; you can of course do the same to request your buddies' user profiles\nAlias: A short text that is sent with each message to show who you are\nChat log: Settings that relate to the chat log:\n* Show number or buddy: Controls the display of the phone number on incoming messages; if there's an exact match of the phone number to a certain buddy, that buddy's name is shown instead of the number\n* Small font: Uses a small or medium sized font for the chat log (some phone don't support this)\n* Save: Saves the 20 latest chat log messages\nAlerts: Settings for how you want to get notified of incoming messages (note that some might not work on your specific phone):\n* Beep: Sounds a beep\n* Light: Turns on the display light\n* Vibrate: Vibrates the phone\n* Auto-start: Starts Jiminy! SMS on incoming messages\nLicense key: See the section about Licensing above");
            helpSetup.setFont(get_fontSmall());
        }
        return helpSetup;
    }

    /** Returns an initiliazed instance of helpNotes component.
     * @return the initialized component instance
     */
    public StringItem get_stringHelpNotes() {
        if (helpNotes == null) {
            helpNotes = new StringItem("Notes", "\nAs an SMS can take some time to transfer through the mobile network it will not be as immediate as chat via a PC.");
            helpNotes.setFont(get_fontSmall());
        }
        return helpNotes;
    }
    
    /** Returns an initiliazed instance of helpLicensing component.
     * @return the initialized component instance
     */
    public StringItem get_stringHelpLicensing() {
        if (helpLicensing == null) {
            helpLicensing = new StringItem("Licensing", "\nThe shareware version allows sending up to 30 messages before you get reminders about licensing Jiminy! SMS.\n\nA commercial license can be obtained via www.clickapps.com. The received license key is entered in Setup.");
            helpLicensing.setFont(get_fontSmall());
        }
        return helpLicensing;
    }
  
    /** Returns an initiliazed instance of ticker component.
     * @return the initialized component instance
     */
    public Ticker get_tickerAbiroAd() {
        if (ticker == null) {
            ticker = new Ticker("Go to wap.ringtones.example for ringtones, pictures, games and videos...");
        }
        return ticker;
    }
    
    /** Returns an initiliazed instance of alertCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdAlert() {
        if (alertCommand == null) {
            alertCommand = new Command("Alert", Command.SCREEN, 1);
        }
        return alertCommand;
    }

    /**
     * Returns an initiliazed instance of shutdownForm component.
     * @return the initialized component instance
     */
    public Form get_formShuttingDown() {
        if (shutdownForm == null) {
            // The form has no commands and no listener; it is only shown while the MIDlet exits.
            shutdownForm = new Form("Shutting Down", new Item[] { get_stringShuttingDown() });
        }
        return shutdownForm;
    }

    /**
     * Returns an initiliazed instance of shutdownText component.
     * @return the initialized component instance
     */
    public StringItem get_stringShuttingDown() {
        if (shutdownText == null) {
            shutdownText = new StringItem("Shutting Down ", "Please wait...");
        }
        return shutdownText;
    }

    /**
     * Returns an initiliazed instance of chatRecommendCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChatRecommend() {
        if (chatRecommendCommand == null) {
            chatRecommendCommand = new Command("Recommend", Command.SCREEN, 45);
        }
        return chatRecommendCommand;
    }

    /** Returns an initiliazed instance of recommendAlert component.
     * @return the initialized component instance
     */
    public Alert get_alertRecommend() {
        if (recommendAlert == null) {
            // Adding commands to an alert replaces its default dismiss command, so the user has to
            // answer Yes or No.
            recommendAlert = new Alert("Recommend", "Do you want to send a recommendation for Jiminy! SMS to selected buddies?", null, AlertType.INFO);
            recommendAlert.addCommand(get_cmdRecommendYes());
            recommendAlert.addCommand(get_cmdRecommendNo());
            recommendAlert.setCommandListener(this);
            recommendAlert.setTimeout(Alert.FOREVER);
        }
        return recommendAlert;
    }

    /**
     * Returns an initiliazed instance of recommendYesCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdRecommendYes() {
        if (recommendYesCommand == null) {
            recommendYesCommand = new Command("Yes", Command.OK, 10);
        }
        return recommendYesCommand;
    }

    /**
     * Returns an initiliazed instance of recommendNoCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdRecommendNo() {
        if (recommendNoCommand == null) {
            recommendNoCommand = new Command("No", Command.BACK, 20);
        }
        return recommendNoCommand;
    }
    
    /** Returns an initiliazed instance of buddyImage component.
     * @return the initialized component instance
     */
    public Image get_imageBuddy() {
        if (buddyImage == null) {
            try {
                buddyImage = Image.createImage("/icons/IconBuddy.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buddyImage;
    }
    
    /** Returns an initiliazed instance of fontSizeImage component.
     * @return the initialized component instance
     */
    public Image get_imageFontSize() {
        if (fontSizeImage == null) {
            try {
                fontSizeImage = Image.createImage("/icons/IconFontSize.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fontSizeImage;
    }
    
    /** Returns an initiliazed instance of saveImage component.
     * @return the initialized component instance
     */
    public Image get_imageSave() {
        if (saveImage == null) {
            try {
                saveImage = Image.createImage("/icons/IconSave.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return saveImage;
    }
    
    /** Returns an initiliazed instance of beepImage component.
     * @return the initialized component instance
     */
    public Image get_imageBeep() {
        if (beepImage == null) {
            try {
                beepImage = Image.createImage("/icons/IconBeep.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return beepImage;
    }
    
    /** Returns an initiliazed instance of lightImage component.
     * @return the initialized component instance
     */
    public Image get_imageLight() {
        if (lightImage == null) {
            try {
                lightImage = Image.createImage("/icons/IconLight.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lightImage;
    }
    
    /** Returns an initiliazed instance of vibrateImage component.
     * @return the initialized component instance
     */
    public Image get_imageVibrate() {
        if (vibrateImage == null) {
            try {
                vibrateImage = Image.createImage("/icons/IconVibrate.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return vibrateImage;
    }

    /** Returns an initiliazed instance of phraseImage component.
     * @return the initialized component instance
     */
    public Image get_imagePhrase() {
        if (phraseImage == null) {
            try {
                phraseImage = Image.createImage("/icons/IconPhrase.png");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return phraseImage;
    }
    
    /** Returns an initiliazed instance of helpInstallation component.
     * @return the initialized component instance
     */
    public StringItem get_stringHelpInstallation() {
        if (helpInstallation == null) {
            helpInstallation = new StringItem("Installation", "\nDuring download and installation you should respond 'Yes' to all questions asked. That includes 'Allow application to start automatically?' and 'Allow application to receive messages?' (actual text depends on phone and language).\n\nOnce installation has been completed you should change the permission for Messaging to 'never ask', or at least 'ask once'. You reach the permissions for Jiminy! SMS by scrolling down to it in the application menu and then selecting More (or similar) and then Permissions / Messaging.\n\nWhen you start Jiminy! SMS for the first time there will be no buddies configured. Set up one or more so that you can start chatting. You may then use 'Recommend' to send them information about where to download Jiminy! SMS.\n\nIt's recommended that all participants set a short 'Alias' or activate 'Show number or buddy' to distinguish who sent messages. You can also configure a 'User profile' that will be sent back to buddies that send you '@p'. See more under Setup.");
            helpInstallation.setFont(get_fontSmall());
        }
        return helpInstallation;
    }
    
    /** Returns an initiliazed instance of messageImage component.
     * @return the initialized component instance
     */
    public Image get_imageMessage() {
        if (messageImage == null) {
            try {
                messageImage = Image.createImage("/icons/IconMessage.png");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return messageImage;
    }
    
    /**
     * Returns an initiliazed instance of exitYesCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdExitYes() {
        if (exitYesCommand == null) {
            exitYesCommand = new Command("Yes", Command.OK, 1);
        }
        return exitYesCommand;
    }
        
    /**
     * Returns an initiliazed instance of exitNoCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdExitNo() {
        if (exitNoCommand == null) {
            exitNoCommand = new Command("No", Command.BACK, 1);
        }
        return exitNoCommand;
    }
    
    /** Called when MIDlet is started.
     * Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.
     */
    public void startApp() {
        // After pauseApp the platform calls startApp again; started makes that resume skip all
        // setup.
        if (!started) {
            started = true;
            // The splash is set before settings load so that the license alert raised during
            // loading is set after it.
            showSplash();
            // The chat form must exist and hold only its input field when chatStart is taken, so
            // that the log entries loaded next go after it.
            get_formChat();
            chatStart = chatForm.size();
            // Also restores the saved log and recomputes the license limit, which may show the
            // incorrect-key alert.
            loadSettings();
            if (smsReceiver != null) {
                // The receiver listens on the same port that outgoing messages use and is given
                // this MIDlet.
                messageConnection = smsReceiver.open(this, "16566");
            }
            else {
                // Shown here, after the splash screen is set, so that the splash does not replace it
                showInfo("This phone doesn't support SMS in Java applications! This is necessary for Jiminy! SMS to work.");
            }
            Localizer.loadLocale();
        }
    }
    
    /** Called when MIDlet is paused. */
    public void pauseApp() {
    }
    
    /** Called to signal the MIDlet to terminate.
     * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
     */
    public void destroyApp(boolean unconditional) {
        // The body runs once per start because started is cleared at the end; after exitMIDlet, a
        // later call by the platform does not save again.
        if (started) {
            saveSettings();
            if (smsReceiver != null) {
                smsReceiver.close();
            }
            if (autoStartRegistrar != null) {
                // Runs after the receiver has closed its connection and passes the auto-start flag
                // from Setup together with the chat port.
                autoStartRegistrar.register(this, "16566", autoStart);
            }
            started = false;
        }
    }

    /**
     * Sends message to every selected buddy on port: it clears the sender queue, enqueues each
     * selected buddy's number and sends once with the alias prefix. Nothing happens without SMS
     * support or with an empty message, and when no buddy is selected the no-buddy alert is shown
     * instead. messagesSent grows by the number of recipients, while the log shows the text
     * without the alias.
     */
    private void sendMessage(String message, String port) {
        if (smsSender != null && !StringUtil.isEmpty(message)) {
            smsSender.clearQueue();
            for (int i = 0; i < buddyCount; i++) {
                if (buddies[i].selected) {
                    smsSender.enqueue(buddies[i].number);
                }
            }
            if (smsSender.queueSize > 0) {
                messagesSent += smsSender.queueSize;
                // With alias "Bo" and message "hi" the text sent is "Bo: hi"; an empty alias adds
                // nothing, so the message goes out unchanged.
                smsSender.send(this, messageConnection, port, (StringUtil.isEmpty(alias) ? alias : (alias + ": ")) + message);
                // reportMessage counts one license use per send whatever the number of recipients,
                // so three selected buddies add 3 to messagesSent but only 1 to messagesUsed.
                reportMessage(true, "", message);
            }
            else {
                getDisplay().setCurrent(get_alertNoBuddySelected());
            }
        }
    }
    
    /**
     * Goes through sendMessage, so it reaches the selected buddies with the alias prefix and is
     * logged and counted like any other send; the port argument is null.
     */
    private void sendRecommendation() {
        sendMessage("Download Jiminy! SMS, so we can chat! Just go to http://wap.examplesoft.example/apps/jiminy", null);
    }
    
    /**
     * Logs one sent or received message and applies its side effects. For incoming text it derives
     * the sender's number, answers a profile request, replaces a known number by the buddy's name
     * and plays the alert; for outgoing text it counts the send against the license limit. Being
     * synchronized, concurrent calls update the log and the counters one at a time.
     */
    public synchronized void reportMessage(boolean outgoing, String address, String body) {
        String number = "";
        String buddy = "";
        get_formChat();
        if(outgoing == false)
        {
            number = address.substring(6);
            int j;
            if(-1 < (j = number.indexOf(':')))
                number = number.substring(0, j);
            // A request is "@p" alone after the sender's alias, so a profile that mentions @p is not answered back and forth
            if (smsSender != null && (body.toUpperCase().equals("@P") || body.toUpperCase().endsWith(": @P")) && !StringUtil.isEmpty(userProfile))
            { 
                // The profile reply goes only to the requester, on the chat port and with the
                // alias prefix. It is added to messagesSent but not logged and not counted against
                // the license, because it does not pass through reportMessage again.
                smsSender.clearQueue();
                smsSender.enqueue(number);
                smsSender.send(this, messageConnection, "16566", (StringUtil.isEmpty(alias) ? alias : (alias + ": ")) + userProfile);
                messagesSent++;
            }
            // Each buddy whose stored number equals the sender's replaces it with the buddy's
            // name; if the number belongs to Ann and showNumber is on, "hi" is logged as "< (Ann)
            // hi".
            for(j = 0; j < buddyCount; j++)
                if(StringUtil.isEqual(number, buddies[j].number))
                    number = buddies[j].name;

            buddy = showNumber ? "(" + number + ") " : "";
            playAlert();
        }
        lastMessage = body;
        bodyAppend((outgoing ? "> " : "< ") + buddy + body);
        // With the limit at 30, uses 0 to 29 are counted. From 30 on, each send shows the
        // incorrect-key alert and plays the alert signals instead, and the count stays at 30; with
        // -1 nothing is counted.
        if (outgoing && licenseLimit != -1) {
            if (messagesUsed >= licenseLimit) {
                getDisplay().setCurrent(get_alertIncorrectLicenseKey());
                playAlert();
            }
            else {
                messagesUsed++;
            }
        }
    }

    /**
     * Inserting at chatStart puts the newest entry directly under the input field, so the log
     * reads newest first; saveSettings relies on this when it keeps only the first 20 entries.
     */
    private void bodyAppend(String text) {
        StringItem stringItem = new StringItem("", text + "\n");
        // LAYOUT_2 selects the MIDP 2 layout rules, and the newline flags give each entry a row of
        // its own.
        stringItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        stringItem.setFont(smallFont ? get_fontSmall() : get_fontMedium());
        // Makes sure chatForm exists before it is used directly.
        get_formChat();
        chatForm.insert(chatStart, stringItem);
    }
    
    private void clearLog() {
        lastMessage = "";
        get_formChat();
        // The end bound is taken once before any delete. Each delete at chatStart moves the rest
        // up one, so deleting size minus chatStart times at the same index removes every entry and
        // keeps the input field; with the field plus 5 entries, index 1 is deleted five times.
        for (int i = chatForm.size(), j = chatStart; j < i; j++) {
            chatForm.delete(chatStart);
        }
    }
   
    private void updateLogFonts(boolean smallFont) {
        get_formChat();
        // Every item from chatStart onward is cast to StringItem, which holds because only log
        // entries are placed there.
        for (int i = chatForm.size(), j = chatStart; j < i; j++) {
            ((StringItem)chatForm.get(j)).setFont(smallFont ? get_fontSmall() : get_fontMedium());
        }
    }
    
    private void refreshPhrasesList() {
        // Rebuilds the list from phrases[], which drops the placeholder row and any edits not yet
        // stored; get_listPhrases must have run first.
        phrasesList.deleteAll();
        for (int i = 0; i < phraseCount; i++) {
            phrasesList.append(phrases[i], get_imagePhrase());
        }
    }

    private void resetPhraseAdd() {
        // Requires get_textPhraseAdd to have created the box.
        phraseAddBox.setString("");
    }

    /**
     * Inserts phrase into the list at its case-insensitive sorted position. Empty text, a
     * case-insensitive duplicate or a list that already holds 20 rows leaves the list unchanged.
     * Only the list changes; phrases[] follows later through storePhrases.
     */
    private void addPhrase(String phrase) {
        // This local count shadows the phraseCount field and includes list edits that are not yet
        // stored.
        int phraseCount = phrasesList.size();
        if ((phraseCount < 20) && !StringUtil.isEmpty(phrase)) {
            if (phraseCount == 0) {
                phrasesList.append(phrase, get_imagePhrase());
            }
            else {
                String upperPhrase = phrase.toUpperCase();
                int cmp;
                // Walks the sorted rows until the new phrase ranks before one of them. If compare
                // places "HELLO" after "BYE" and before "OK", it lands at index 1 of ["Bye",
                // "OK"]; a phrase ranking after the last row is appended.
                for (int j = 0; j < phraseCount; j++) {
                    try {
                        // If phrase already exists, just return
                        if ((cmp = StringUtil.compare(upperPhrase, phrasesList.getString(j).toUpperCase())) == 0) {
                            break;
                        }
                        // Insert phrase
                        else if (cmp < 0) {
                            phrasesList.insert(j, phrase, get_imagePhrase());
                            break;
                        }
                        else if (j == phraseCount - 1) {
                            phrasesList.append(phrase, get_imagePhrase());
                            break;
                        }
                    } catch (Exception ex) {
                        // Any exception from the comparison or the list update is shown and ends
                        // the loop, and the phrase is then not added.
                        showException(ex);
                        break;
                    }
                }
            }
        }
    }

    private void deletePhrase() {
        if (phrasesList.size() > 0) {
            // On an implicit list the selected index is the highlighted row.
            phrasesList.delete(phrasesList.getSelectedIndex());
        }
    }

    private void loadPhraseForEdit() {
        // Requires get_textPhraseEdit to have created the box; commandAction builds it just before
        // this call.
        phraseEditBox.setString(phrasesList.getString(phrasesList.getSelectedIndex()));
    }

    private void savePhraseEdit() {
        // Edit is delete followed by re-add, so the changed text moves to its sorted position; the
        // re-add follows addPhrase's rules for empty and duplicate text.
        deletePhrase();
        addPhrase(phraseEditBox.getString());
    }

    private void insertPhrase() {
        if (phrasesList.size() > 0) {
            // Reads phrases[] rather than the list, so it depends on storePhrases having just
            // copied the list, and it replaces the whole input instead of inserting at the cursor.
            chatMessageField.setString(phrases[phrasesList.getSelectedIndex()]);
        }
    }
    
    private void storePhrases() {
        // Stores the list's current size and rows; slots beyond the new count keep old text but
        // are not read or saved.
        phraseCount = phrasesList.size();
        for (int i = 0; i < phraseCount; i++) {
            phrases[i] = phrasesList.getString(i);
        }
    }

    private void refreshBuddiesSelect() {
        // Rebuilds the rows from buddies[] in array order and ticks each from its selected flag,
        // so row i and buddies[i] stay paired.
        buddiesSelectList.deleteAll();
        for (int i = 0; i < buddyCount; i++) {
            buddiesSelectList.append(formatBuddy(buddies[i].name, buddies[i].number), get_imageBuddy());
            buddiesSelectList.setSelectedIndex(i, buddies[i].selected);
        }
    }

    private void storeBuddySelection() {
        for (int i = 0; i < buddyCount; i++) {
            // Relies on the select list holding exactly buddyCount rows in array order, as
            // refreshBuddiesSelect built them.
            buddies[i].selected = buddiesSelectList.isSelected(i);
        }
    }

    private void refreshBuddiesList() {
        // Rebuilds the manage list from buddies[], dropping the placeholder row; storeBuddies
        // later reads the names and numbers back from these rows.
        buddiesList.deleteAll();
        for (int i = 0; i < buddyCount; i++) {
            buddiesList.append(formatBuddy(buddies[i].name, buddies[i].number), get_imageBuddy());
        }
    }

    private void clearBuddyFields() {
        // Requires get_formBuddyAdd to have built both fields.
        buddyAddNameField.setString("");
        buddyAddNumberField.setString("");
    }

    /**
     * Adds a "name / number" row to the manage list in case-insensitive name order and keeps
     * buddies[].selected aligned with the rows by shifting the flags and clearing the new one.
     * Empty name or number, a full list of 20, or a name equal to an existing one ignoring case
     * leaves everything unchanged. Names and numbers in buddies[] are not changed here;
     * storeBuddies copies them later.
     */
    private void addBuddy(String name, String number) {
        int buddyCount = buddiesList.size();
        if ((buddyCount < 20) && !StringUtil.isEmpty(name) && !StringUtil.isEmpty(number)) {
            String buddy = formatBuddy(name, number);
            if (buddyCount == 0) {
                buddiesList.append(buddy, get_imageBuddy());
                // The first buddy's slot starts unselected.
                buddies[0].selected = false;
            }
            else {
                String upperName = name.toUpperCase();
                int cmp;
                for (int j = 0; j < buddyCount; j++) {
                    try {
                        // If buddy already exists, just return
                        if ((cmp = StringUtil.compare(upperName, buddyName(j).toUpperCase())) == 0) {
                            break;
                        }
                        // Insert buddy
                        else if (cmp < 0) {
                            buddiesList.insert(j, buddy, get_imageBuddy());
                            // Moves the flags up one slot from the end down to j, so none is
                            // overwritten before it is copied; with 3 buddies and an insert at 1,
                            // flag 2 moves to 3, then 1 to 2, and slot 1 is cleared. The capacity
                            // check keeps k + 1 at 19 or below.
                            for (int k = buddyCount - 1; k >= j; k--) {
                                buddies[k + 1].selected = buddies[k].selected;
                            }
                            buddies[j].selected = false;
                            break;
                        }
                        else if (j == buddyCount - 1) {
                            buddiesList.append(buddy, get_imageBuddy());
                            // The appended row takes the next slot, whose flag is cleared.
                            buddies[j + 1].selected = false;
                            break;
                        }
                    } catch (Exception ex) {
                        showException(ex);
                        break;
                    }
                }
            }
        }
    }

    private void deleteBuddy() {
        if (buddiesList.size() > 0) {
            int buddyIndex = buddiesList.getSelectedIndex();
            buddiesList.delete(buddyIndex);
            // Shift the selection flags of the following buddies down by one
            for (int i = buddyIndex; i < buddiesList.size(); i++) {
                // After the delete the list holds one row fewer, so i + 1 stays within the old
                // count; deleting index 1 of 4 copies flags 2 and 3 down to slots 1 and 2.
                buddies[i].selected = buddies[i + 1].selected;
            }
        }
    }

    private void loadBuddyForEdit() {
        // Splits the selected row back into name and number; get_formBuddyEdit must have built the
        // fields.
        int buddyIndex = buddiesList.getSelectedIndex();
        buddyEditNameField.setString(buddyName(buddyIndex));
        buddyEditNumberField.setString(buddyNumber(buddyIndex));
    }

    private void saveBuddyEdit() {
        // Delete then re-add moves a renamed buddy to its sorted place; the re-added row's
        // selected flag starts cleared, and the number is normalized as on Add.
        deleteBuddy();
        addBuddy(buddyEditNameField.getString(), StringUtil.normalizeNumber(buddyEditNumberField.getString()));
    }

    private void callBuddy() {
        if (buddiesList.size() > 0) {
            // Calls the number parsed from the selected row; nothing happens on an empty list.
            callNumber(buddyNumber(buddiesList.getSelectedIndex()));
        }
    }

    private void storeBuddies() {
        // Copies names and numbers from the manage list into buddies[] and updates buddyCount; the
        // selected flags are already aligned by the shifts in add and delete.
        buddyCount = buddiesList.size();
        for (int i = 0; i < buddyCount; i++) {
            buddies[i].name = buddyName(i);
            buddies[i].number = buddyNumber(i);
        }
    }
    
    private static String formatBuddy(String name, String number) {
        // Row format shared with buddyName and buddyNumber: "Ann" and "+15550100" give "Ann /
        // +15550100".
        return name + " / " + number;
    }
    
    private String buddyName(int buddyIndex) {
        String buddyEntry = buddiesList.getString(buddyIndex);
        // The name is everything before the first " / " in the row.
        return buddyEntry.substring(0, buddyEntry.indexOf(" / "));
    }
    
    private String buddyNumber(int buddyIndex) {
        String buddyEntry = buddiesList.getString(buddyIndex);
        // Skips the three-character separator; for "Ann / +15550100" indexOf gives 3, so the
        // number starts at index 6.
        return buddyEntry.substring(buddyEntry.indexOf(" / ") + " / ".length());
    }
    
    private void playAlert() {
        try {
            if (playBeep) {
                // Note 96 is a MIDI note number, three octaves above middle C at 60, played for
                // 200 ms at volume 100, the top of the scale.
                Manager.playTone(96, 200, 100);
            }
        } catch (MediaException e) {
            // The beep is optional; ignore phones that can't play it
        }
        // The backlight flash and the vibration each last 300 ms; both calls return false where
        // the device lacks the feature, and that result is ignored.
        if (flashLight) {
            getDisplay().flashBacklight(300);
        }
        if (vibrate) {
            getDisplay().vibrate(300);
        }
    }
    
    private void openWebsite() {
        try {
            // platformRequest hands the URL to the platform; its boolean result, which is true
            // when the MIDlet must exit before the request can be handled, is ignored.
            platformRequest("http://wap.examplesoft.example");
        } catch (ConnectionNotFoundException e) {
            showException(e);
        }
    }

    private void callNumber(String phoneNumber) {
        if (!StringUtil.isEmpty(phoneNumber)) {
            try {
                // A tel: URL asks the platform to start a voice call to the number.
                platformRequest("tel:" + phoneNumber);
            } catch (ConnectionNotFoundException e) {
                showException(e);
            }
        }
    }
    
    /**
     * Reads every setting, counter, phrase and buddy from the store, using the defaults given
     * here, not the field initializers, for keys that are missing. If log saving is on, it then
     * replaces the log with the saved entries. The license limit and log fonts are recomputed
     * afterwards whether or not reading failed.
     */
    private void loadSettings() {
        try {
            if (preferences == null) {
                preferences = new PrefStore("preferences");
            }
            userProfile = preferences.getString("userprofile", "");
            alias = preferences.getString("alias", "");
            showNumber = preferences.getBoolean("logshownumber", false);
            smallFont = preferences.getBoolean("logsmallfont", true);
            saveLog = preferences.getBoolean("logsave", true);
            playBeep = preferences.getBoolean("alertbeep", true);
            flashLight = preferences.getBoolean("alertlight", true);
            vibrate = preferences.getBoolean("alertvibrate", true);
            autoStart = preferences.getBoolean("autostart", false);
            // Default key when none is stored; updateLicenseState compares the key with this same
            // literal.
            licenseKey = preferences.getString("licensekey", "XXX-XXXXX-XXXXX");
            messagesUsed = preferences.getInt("uses", 0);
            messagesSent = preferences.getInt("nummessages", 0);
            // The stored counts index the 20-slot arrays, so they must stay at 20 or below; the
            // capacity checks on the lists keep them there when saved.
            phraseCount = preferences.getInt("numphrases", 0);
            for (int i = 0; i < phraseCount; i++) {
                phrases[i] = preferences.getString("phrase" + i, "");
            }
            buddyCount = preferences.getInt("numbuddies", 0);
            BuddyEntry buddy;
            String buddyEntry;
            for (int i = 0; i < buddyCount; i++) {
                // Entry format written by saveSettings is name, '|', number, then one flag
                // character: "Ann|+15550100T" gives name "Ann", number "+15550100" and selected
                // true, and a final F gives false.
                buddyEntry = preferences.getString("buddy" + i, "");
                int separator = buddyEntry.indexOf('|');
                buddy = buddies[i];
                buddy.name = buddyEntry.substring(0, separator);
                buddy.number = buddyEntry.substring(separator + 1, buddyEntry.length() - 1);
                buddy.selected = StringUtil.isEqual("T", buddyEntry.substring(buddyEntry.length() - 1));
            }
            if (saveLog) {
                // The log is cleared first so the entries are appended after the input field in
                // stored order, which is newest first as they were saved.
                clearLog();
                StringItem stringItem;
                String text;
                for (int i = preferences.getInt("numlog", 0), j = 0; j < i; j++) {
                    text = preferences.getString("log" + j, "");
                    // The stored text already ends with the newline that bodyAppend added, so none
                    // is added here.
                    stringItem = new StringItem("", text);
                    stringItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    stringItem.setFont(smallFont ? get_fontSmall() : get_fontMedium());
                    chatForm.append(stringItem);
                }
            }
        } catch (RecordStoreException rse) {
            // A store failure is shown in the exception alert; values read before the failure are
            // kept and the rest keep their current values.
            showException(rse);
        }
        // Runs with the alert flag set, so a key that leaves the limit at 30 shows the
        // incorrect-key alert at every start.
        updateLicenseState(true);
    }

    /**
     * Writes the same keys that loadSettings reads, then calls save() on the store; a
     * RecordStoreException from any step is shown, and the remaining writes are skipped.
     */
    private void saveSettings() {
        try {
            if (preferences == null) {
                preferences = new PrefStore("preferences");
            }
            preferences.putString("userprofile", userProfile);
            preferences.putString("alias", alias);
            preferences.putBoolean("logshownumber", showNumber);
            preferences.putBoolean("logsmallfont", smallFont);
            preferences.putBoolean("logsave", saveLog);
            preferences.putBoolean("alertbeep", playBeep);
            preferences.putBoolean("alertlight", flashLight);
            preferences.putBoolean("alertvibrate", vibrate);
            preferences.putBoolean("autostart", autoStart);
            preferences.putString("licensekey", licenseKey);
            preferences.putInt("uses", messagesUsed);
            preferences.putInt("nummessages", messagesSent);
            preferences.putInt("numphrases", phraseCount);
            for (int i = 0; i < phraseCount; i++) {
                preferences.putString("phrase" + i, phrases[i]);
            }
            preferences.putInt("numbuddies", buddyCount);
            for (int i = 0; i < buddyCount; i++) {
                // Format read back by loadSettings: name, '|', number, then T or F for the
                // selected flag.
                preferences.putString("buddy" + i, buddies[i].name + "|" + buddies[i].number + (buddies[i].selected ? "T" : "F"));
            }
            if (saveLog) {
                Item stringItem;
                get_formChat();
                // Keeps at most 20 entries counted from chatStart; because the newest entries are
                // at the top, a log of 25 lines stores the newest 20.
                int size = chatForm.size() - chatStart;
                if (size > 20) {
                    size = 20;
                }
                preferences.putInt("numlog", size);
                for (int i = 0; i < size; i++) {
                    stringItem = chatForm.get(i + chatStart);
                    // The saved text includes the trailing newline added by bodyAppend.
                    preferences.putString("log" + i, ((StringItem)stringItem).getText());
                }
            }
            preferences.save();
        } catch (RecordStoreException rse) {
            showException(rse);
        }
    }
    
    /**
     * Copies the current settings into the Setup widgets through their fields, so get_formSetup
     * must have run; the choice indices follow the order the groups were built with.
     */
    private void showSettings() {
        userProfileField.setString(userProfile);
        aliasField.setString(alias);
        chatLogChoice.setSelectedIndex(0, showNumber);
        chatLogChoice.setSelectedIndex(1, smallFont);
        chatLogChoice.setSelectedIndex(2, saveLog);
        alertsChoice.setSelectedIndex(0, playBeep);
        alertsChoice.setSelectedIndex(1, flashLight);
        alertsChoice.setSelectedIndex(2, vibrate);
        alertsChoice.setSelectedIndex(3, autoStart);
        licenseKeyField.setString(licenseKey);
    }
    
    /**
     * Reverse of showSettings, run when Save is chosen. It then re-evaluates the license so that a
     * changed key shows the matching alert and the font choice is applied to the existing log.
     */
    private void readSettings() {
        userProfile = userProfileField.getString();
        alias = aliasField.getString();
        showNumber = chatLogChoice.isSelected(0);
        smallFont = chatLogChoice.isSelected(1);
        saveLog = chatLogChoice.isSelected(2);
        playBeep = alertsChoice.isSelected(0);
        flashLight = alertsChoice.isSelected(1);
        vibrate = alertsChoice.isSelected(2);
        autoStart = alertsChoice.isSelected(3);
        licenseKey = licenseKeyField.getString();
        updateLicenseState(false);
    }
    
    /**
     * The limit becomes -1 when the key equals "XXX-XXXXX-XXXXX" ignoring case, and 30 otherwise.
     * With suppressAlert true, as at load, the incorrect-key alert shows whenever the limit is 30
     * and returns to whatever screen was current. With false, as on Save, an alert appears only
     * when the limit changed and then returns to the chat form, so saving the same wrong key twice
     * shows nothing the second time.
     */
    private void updateLicenseState(boolean suppressAlert) {
        int oldLicenseLimit = licenseLimit;
        licenseLimit = (StringUtil.isEqual("XXX-XXXXX-XXXXX", licenseKey.toUpperCase()) ? -1 : 30);
        if (suppressAlert) {
            if (licenseLimit == 30) {
                getDisplay().setCurrent(get_alertIncorrectLicenseKey());
            }
        }
        else if (licenseLimit == -1) {
            if (licenseLimit != oldLicenseLimit) {
                getDisplay().setCurrent(get_alertCorrectLicenseKey(), get_formChat());
            }
        }
        else if (licenseLimit == 30) {
            if (licenseLimit != oldLicenseLimit) {
                getDisplay().setCurrent(get_alertIncorrectLicenseKey(), get_formChat());
            }
        }
        // Placed here so that both loading and Save update the fonts of entries already in the
        // log.
        updateLogFonts(smallFont);
    }

    /**
     * Prints the exception's class name and message to standard output and shows them in a modal
     * alert that returns to the remembered screen. An IOException with message "closed" shows as
     * "java.io.IOException closed", and a null message leaves only the class name.
     */
    public synchronized void showException(Exception e) {
        // Remember the screen to return to, unless an alert is already showing
        if (!(getDisplay().getCurrent() instanceof Alert)) {
            previousDisplayable = getDisplay().getCurrent();
        }
        String message = e.getClass().getName();
        if (e.getMessage() != null) {
            message += " " + e.getMessage();
        }
        System.out.println(message);
        exceptionAlert.setString(message);
        exceptionAlert.setTimeout(Alert.FOREVER);
        // When nothing was current, for example early at startup, the alert is shown alone and the
        // platform decides what follows it.
        if (previousDisplayable != null) {
            getDisplay().setCurrent(exceptionAlert, previousDisplayable);
        }
        else {
            getDisplay().setCurrent(exceptionAlert);
        }
    }

    /**
     * Same screen handling as showException but for a plain message; startApp uses it when the
     * phone has no SMS support.
     */
    public synchronized void showInfo(String message) {
        // Remember the screen to return to, unless an alert is already showing
        if (!(getDisplay().getCurrent() instanceof Alert)) {
            previousDisplayable = getDisplay().getCurrent();
        }
        System.out.println(message);
        infoAlert.setString(message);
        infoAlert.setTimeout(Alert.FOREVER);
        if (previousDisplayable != null) {
            getDisplay().setCurrent(infoAlert, previousDisplayable);
        }
        else {
            getDisplay().setCurrent(infoAlert);
        }
    }
    
}
