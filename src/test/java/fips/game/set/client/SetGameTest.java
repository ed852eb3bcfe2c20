package fips.game.set.client;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JSplitPane;

import org.junit.Test;

public class SetGameTest {
	private static String buttonTexts(JFrame frame) {
		StringBuffer texts = new StringBuffer();
		java.awt.Component[] all = ((java.awt.Container)frame.getContentPane().getComponent(1)).getComponents();
		for (int i = 0; i < all.length; i++)
			texts.append(((javax.swing.JButton)all[i]).getText()).append(' ');
		return texts.toString().trim();
	}

	private static void choose(JFrame frame, String item) {
		JMenu menu = frame.getJMenuBar().getMenu(0);
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i) != null && item.equals(menu.getItem(i).getText()))
				menu.getItem(i).doClick();
	}

	@Test
	public void startsInTheGivenModeAndSwitchesFromTheMenu() {
		SetGame.main(new String[] { "-gamemode", "verifyset", "-StandardSetGame.LastCardShow", "false" });
		JFrame frame = null;
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
			if (frames[i].isShowing() && frames[i].getTitle().equals("JSetGame 1.0"))
				frame = (JFrame)frames[i];
		assertNotNull(frame);
		assertEquals("Game", frame.getJMenuBar().getMenu(0).getText());
		assertEquals("Set NonSet Reset", buttonTexts(frame));
		choose(frame, "Classic Set");
		assertEquals("Add cards Reset", buttonTexts(frame));
		choose(frame, "Network Set");
		assertTrue(frame.getContentPane() instanceof JSplitPane);
		frame.dispose();
	}

	private static Object[] run(String[] args) throws Exception {
		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = SetGame.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return new Object[] { Integer.valueOf(process.waitFor()), out.toString() };
	}

	@Test
	public void unknownModeOrArgumentExitsWithOne() throws Exception {
		Object[] result = run(new String[] { "-gamemode", "chess" });
		assertEquals(Integer.valueOf(1), result[0]);
		assertTrue((String)result[1], ((String)result[1]).contains("Unknown gamemmode \"chess\""));
		result = run(new String[] { "-speed", "3" });
		assertEquals(Integer.valueOf(1), result[0]);
		assertTrue((String)result[1], ((String)result[1]).contains("Unknown argument -speed"));
	}
}
