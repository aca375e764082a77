/*
 * Accepts one command per line: a Plugin.method call with optional JSON options, "enrol" to give
 * the device an enrolled sensor, or "finger" with an optional error code to end the current
 * prompt.
 */
package nl.norsatec.instructeur;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The start (./start): launches MainActivity under Robolectric as Android does, then plays the web
 * layer from standard input, one line at a time, and prints each reply the page gets.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Runs this class through JUnitCore so that the Robolectric runner sets up Android before run().
   * The exit code is 0 only if run() passed.
   */
  public static void main(String[] args) {
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    WebLayer web = new WebLayer();
    // Autoflush is on so that each reply appears as soon as it is printed.
    PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      // Splits into at most two parts, so JSON options may contain spaces: "TokenVault.set
      // {\"value\": \"x\"}" gives "TokenVault.set" and the whole JSON. A blank line gives [""],
      // which falls to the else branch below.
      String[] words = line.trim().split("\\s+", 2);
      String reply = null;
      try {
        if (words[0].equals("enrol")) {
          web.sensor(true);
        } else if (words[0].equals("finger")) {
          if (words.length == 1) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
          } else {
            // "finger 7" ends the prompt with error 7; a code that is not a number throws
            // NumberFormatException, which is reported below.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(Integer.parseInt(words[1]), "");
          }
          reply = web.reply();
        } else if (words[0].contains(".")) {
          String[] call = words[0].split("\\.", 2);
          reply = web.post(call[0], call[1], words.length > 1 ? words[1] : null);
        } else {
          throw new IllegalArgumentException("not a call, enrol or finger");
        }
      } catch (Exception e) {
        System.err.println(line + ": " + e);
      }
      // The reply stays null after enrol, after an error, or while a call such as authenticate is
      // still waiting, and then nothing is printed.
      if (reply != null) {
        out.println(reply);
      }
    }
  }
}
