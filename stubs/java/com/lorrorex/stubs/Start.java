/*
 * The host's part: starts the panel stand-in and then the app under Robolectric as Android would
 * (the manifest's application, then MainActivity from the launcher's intent), and lets a person
 * use it by typed commands on standard input. After each command it prints the screen.
 *   show | tap <text> | type <hint> = <text> | key <BACK|DPAD_UP|ENTER|BUTTON_A|…> | wait <ms> | quit
 */
package com.lorrorex.stubs;

import android.content.Intent;
import android.view.KeyEvent;

import com.lorrorex.games.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Host.device(RuntimeEnvironment.getApplication());
        Screen screen = new Screen(RuntimeEnvironment.getApplication());
        screen.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
        System.out.println(screen.show());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] command = line.trim().split(" ", 2);
            String argument = command.length > 1 ? command[1].trim() : "";
            try {
                switch (command[0]) {
                    case "quit": screen.close(); return;
                    case "show": screen.settle(); break;
                    case "tap": screen.tap(argument); break;
                    case "type": {
                        String[] pair = argument.split("=", 2);
                        screen.type(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
                        break;
                    }
                    case "key": screen.key(KeyEvent.keyCodeFromString("KEYCODE_" + argument.toUpperCase())); break;
                    case "wait": {
                        long ms = Long.parseLong(argument);
                        screen.advance(ms);
                        // Background work (network) runs in real time.
                        Thread.sleep(Math.min(ms, 2000));
                        screen.settle();
                        break;
                    }
                    case "": continue;
                    default: System.out.println("Comandos: show, tap <texto>, type <dica> = <texto>, key <tecla>, wait <ms>, quit");
                }
            } catch (AssertionError | RuntimeException problem) {
                System.out.println("! " + problem.getMessage());
            }
            System.out.println(screen.show());
        }
        screen.close();
    }
}
