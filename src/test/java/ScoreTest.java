import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The score upload and the ranking through Popup, as GameCanvas opens them, against the stand-in
 * stubs/ScoreServer.java. The stand-in is compiled into target/ and its handler is served here, so
 * the test can stop it and read the captcha it handed out (it has no other way to see the image).
 */
public class ScoreTest {
    static final String PHONE = "13800000000";
    static File classes = new File("target/stub-classes");
    static Method getCommands;
    Class stub;
    HttpServer server;
    /** when set, the answer to the upload (TYPE=2); with drop the connection breaks off after it */
    String uploadAnswer;
    boolean drop;

    @BeforeClass
    public static void compileStandIn() throws Exception {
        classes.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "stubs/ScoreServer.java"));
        getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
    }

    @Before
    public void setUp() throws Exception {
        stub = new URLClassLoader(new URL[] {classes.toURI().toURL()}).loadClass("ScoreServer");
        final Method handle = stub.getDeclaredMethod("handle", HttpExchange.class);
        handle.setAccessible(true);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if (uploadAnswer != null && exchange.getRequestURI().getQuery().indexOf("TYPE=2") >= 0) {
                    // chunked: a connection that breaks off before the last chunk is a read error
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(uploadAnswer.getBytes("UTF-8"));
                    exchange.getResponseBody().flush();
                    if (drop) {
                        throw new IOException("connection dropped");
                    }
                    exchange.close();
                    return;
                }
                try {
                    handle.invoke(null, exchange);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        });
        server.start();
        Emulator.properties.put("scoreUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/GameScore?");
        Emulator.properties.put("serviceId", "000000001");
        Emulator.start();
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
        server.stop(0);
    }

    @Test
    public void uploadWithTheRightCaptchaSucceedsAndTheScoreStandsInTheRanking() throws Exception {
        StringItem outcome = upload(null);
        assertEquals("积分上传成功", outcome.getLabel());
        Displayable shown = current();
        press("确定");
        assertTrue(next(shown) instanceof GameCanvas);
        Emulator.canvas.popup.showRanking();
        Form ranking = (Form) next(Emulator.canvas);
        assertEquals("积分榜", ranking.getTitle());
        assertTrue(((StringItem) ranking.get(0)).getText().startsWith("1. " + PHONE + "  1234\n"));
    }

    @Test
    public void wrongCaptchaShowsTheServersMessage() throws Exception {
        StringItem outcome = upload("98765");
        assertEquals("积分上传失败", outcome.getLabel());
        assertEquals("验证码错误(1003)", outcome.getText());
    }

    @Test
    public void anAnswerCutShortIsAFailure() throws Exception {
        uploadAnswer = "<GAMESCORE><STATUS>0";
        assertEquals("积分上传失败", upload(null).getLabel());
    }

    @Test
    public void aConnectionThatBreaksOffIsAFailure() throws Exception {
        uploadAnswer = "<GAMESCORE><STATUS>0</STATUS>";
        drop = true;
        StringItem outcome = upload(null);
        assertEquals("积分上传失败", outcome.getLabel());
        assertEquals("连接失败", outcome.getText());
    }

    @Test
    public void uploadWithTheServerDownShowsAFailure() throws Exception {
        server.stop(0);
        StringItem outcome = (StringItem) enterPhone().get(0);
        assertEquals("积分上传失败", outcome.getLabel());
        assertEquals("连接失败", outcome.getText());
    }

    /** opens the upload of 1234 as GameCanvas does, enters the phone number and returns the next screen. */
    static Form enterPhone() throws Exception {
        Emulator.canvas.popup.show(0, 1234);
        Form phone = (Form) next(Emulator.canvas);
        ((TextField) phone.get(0)).setString(PHONE);
        press("确定");
        return (Form) next(phone);
    }

    /** enters the captcha (the one the stand-in issued if null) and returns the outcome. */
    StringItem upload(String captcha) throws Exception {
        Form entry = enterPhone();
        if (captcha == null) {
            Field captchas = stub.getDeclaredField("captchas");
            captchas.setAccessible(true);
            captcha = ((String[]) ((Map) captchas.get(null)).get(PHONE))[1];
        }
        ((TextField) entry.get(1)).setString(captcha);
        press("确定");
        return (StringItem) ((Form) next(entry)).get(0);
    }

    /** runs the current screen's command with that label through its listener, the Popup. */
    static void press(String label) throws Exception {
        Displayable screen = current();
        Vector commands = (Vector) getCommands.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                Emulator.canvas.popup.commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** waits for a screen other than old that takes input: the canvas, or a form with commands. */
    static Displayable next(Displayable old) throws Exception {
        for (int i = 0; i < 1000; i++) {
            Displayable screen = current();
            if (screen != null && screen != old && (screen instanceof GameCanvas || ((Vector) getCommands.invoke(screen)).size() > 0)) {
                return screen;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("screen stays " + current());
    }

    static Displayable current() {
        return Display.getDisplay(Emulator.main).getCurrent();
    }
}
