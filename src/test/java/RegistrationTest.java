/*
 * Points Registration-URL at a local HTTP server through a JAD file, opens registration from the
 * menu and sends a key twice. The server's 403 shows as refused; with the server stopped, the send
 * reads as not reached, and Back then returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class RegistrationTest extends Phone
{
	@Test
	public void aSentKeyIsRefusedByTheStandIn() throws Exception
	{
		// Port 0 takes any free port, which is read back for the JAD.
		HttpServer server = LicenceServer.start(0);
		File jad = File.createTempFile("ink", ".jad");
		try (FileWriter out = new FileWriter(jad))
		{
			out.write("Registration-URL: http://localhost:" + server.getAddress().getPort() + "/register\n");
		}
		InkCanvas canvas = Phone.start("--propertiesjad", jad.getPath());

		// The menu's last entry
		Phone.press(canvas, Canvas.KEY_NUM5);
		// Up from row 0 wraps to Register, the last row.
		Phone.press(canvas, Canvas.KEY_NUM2);
		Phone.press(canvas, Canvas.KEY_NUM5);
		assertEquals(7, InkCanvas.state);
		Display display = Display.getDisplay(canvas.midlet);
		Phone.waitFor(() -> display.getCurrent() == canvas.keyBox);

		canvas.keyBox.setString("ABCD-1234");
		canvas.midlet.commandAction(InkCanvas.sendCommand, canvas.keyBox);
		// Sending returns the display to the canvas, and the answer comes later from the game
		// thread.
		Phone.waitFor(() -> display.getCurrent() == canvas);
		Phone.waitFor(() -> "Key refused".equals(canvas.answer));

		server.stop(0);
		canvas.midlet.commandAction(InkCanvas.sendCommand, canvas.keyBox);
		Phone.waitFor(() -> "Service not reached".equals(canvas.answer));

		canvas.midlet.commandAction(Phone.back(), canvas);
		assertEquals(5, InkCanvas.state);
	}
}
