import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * the score upload and the ranking, on plain LCDUI screens that stand in for the game canvas.
 * While they show, isActive() is true and the canvas loop stands still; at the end the screen
 * that was current before comes back. ScoreService works on its own threads, so every request
 * is followed by a small thread that waits for it and then puts up the next screen.
 */
public class Popup implements CommandListener, Runnable {
    private static MIDlet midlet;

    /** the 更多游戏 link, read from the application properties. */
    public MoreGamesLink moreGames;

    private Display display;

    private ScoreService service;

    private Displayable previous;

    /** GameCanvas.messages: 积分上传成功, 积分上传失败, 积分上传超时, 请稍后... */
    private String[] messages;

    private String title;

    private boolean active;

    /**
     * 0 phone entry, 1 waiting for the captcha, 2 captcha entry, 3 waiting for the upload,
     * 4 waiting for the ranking, 5 an outcome or the ranking is shown.
     */
    private int step;

    private int mode;

    private int score;

    private TextField input;

    private Command okCommand = new Command("确定", Command.OK, 1);

    private Command backCommand = new Command("返回", Command.BACK, 1);

    public Popup(MIDlet midlet) {
        // set first: ScoreService and MoreGamesLink read their settings while they are built.
        Popup.midlet = midlet;
        display = Display.getDisplay(midlet);
        service = new ScoreService(midlet);
        service.setPlayers(TextConstants.rankingLabel);
        moreGames = new MoreGamesLink(this, midlet);
    }

    /** an application property of the running MIDlet (JAD or manifest), or null. */
    public static String getSetting(String key) {
        return midlet.getAppProperty(key);
    }

    public boolean isActive() {
        return active;
    }

    /** uploads the score: phone number, captcha, upload, outcome. */
    public void show(int mode, int score) {
        this.mode = mode;
        this.score = score;
        open("积分上传");
        input = new TextField("手机号码", "", 15, TextField.PHONENUMBER);
        Form form = new Form(title);
        form.append(input);
        put(form, 0);
    }

    /** shows the ranking (the main menu's 排行榜). */
    public void showRanking() {
        open(TextConstants.rankingLabel[0]);
        service.loadTopScores();
        await(4);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand || step == 5) {
            display.setCurrent(previous);
            active = false;
        } else if (step == 0) {
            service.requestCaptcha(input.getString());
            await(1);
        } else {
            service.submitScore(mode, input.getString(), score);
            await(3);
        }
    }

    /** waits for the request of the current step, then shows what comes next. */
    public void run() {
        long start = System.currentTimeMillis();
        while (service.isBusy()) {
            if (System.currentTimeMillis() - start > 30000L) {
                outcome(messages[2], null);
                return;
            }

            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
            }
        }

        if (!service.isReady()) {
            outcome(step == 4 ? null : messages[1], service.getErrorMessage());
        } else if (step == 1) {
            Form form = new Form(title);
            form.append(new ImageItem(null, service.getCaptchaImage(), ImageItem.LAYOUT_CENTER, null));
            input = new TextField("验证码", "", 8, TextField.NUMERIC);
            form.append(input);
            put(form, 2);
        } else if (step == 3) {
            // the server may add its own message to a successful upload.
            outcome(messages[0], service.getErrorMessage());
        } else {
            // a row holds score and name pairs from the 10th place (index 0) up to the 1st.
            Form form = new Form(title);
            for (int i = 0; i < service.getPlayerCount(); ++i) {
                String[] row = service.getPlayerRow(i);
                StringBuffer text = new StringBuffer();
                for (int j = 9; row != null && j >= 0; --j) {
                    if (row[j << 1] != null) {
                        text.append(10 - j).append(". ").append(row[(j << 1) + 1]).append("  ").append(row[j << 1]).append('\n');
                    }
                }

                form.append(new StringItem(service.getPlayer(i), text.toString()));
            }

            put(form, 5);
        }
    }

    private void open(String title) {
        this.title = title;
        previous = display.getCurrent();
        messages = ((GameCanvas)previous).messages;
        active = true;
    }

    private void await(int step) {
        Form form = new Form(title);
        form.append(messages[3]);
        put(form, step);
        new Thread(this).start();
    }

    private void outcome(String label, String text) {
        Form form = new Form(title);
        form.append(new StringItem(label, text));
        put(form, 5);
    }

    /** the entry steps get 确定 and 返回, an outcome only 确定, a waiting screen nothing. */
    private void put(Form form, int step) {
        this.step = step;
        if (step == 0 || step == 2 || step == 5) {
            form.addCommand(okCommand);
        }

        if (step == 0 || step == 2) {
            form.addCommand(backCommand);
        }

        form.setCommandListener(this);
        display.setCurrent(form);
    }
}
