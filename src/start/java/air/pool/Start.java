/*
 * Launches the app with printing on and steps until a MainViewCocos is in front or 30000 ms of
 * wall time have passed. It then takes 20 more steps, so lines logged just after the game view
 * appears are printed too, and reports which way it ended without asserting anything.
 */
package air.pool;

import ex.view.MainViewCocos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays the device. Launches the app from its launcher intent and prints
 * what the screens show and the app's trace lines until the game view is up, or for 30 seconds.
 * Run with: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host host = new Host();
        host.print = true;
        host.launch();
        boolean up = host.runUntil(() -> host.current() instanceof MainViewCocos, 30000);
        for (int i = 0; i < 20; i++) host.step();
        System.out.println(up ? "[start] the game view is up" : "[start] time limit passed before the game view");
    }
}
