package cn.com.sina.sms;

import com.SmsLauncher;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK that SmsLauncher.launch() starts. No message is sent:
 * the thread reports the outcome to the launcher, a failed send (unpaid) unless a test's
 * own call has set {@link #paid}.
 */
public final class b extends Thread {

    /** Set only by a test: answer a successful (paid) send. */
    public static boolean paid = false;

    private final SmsLauncher launcher;

    public b(MIDlet midlet, SmsLauncher launcher, int provider, int a, int b, int c, int d, int e, int f, int g) {
        this.launcher = launcher;
    }

    public void run() {
        launcher.setState(paid ? 0 : 1);
    }
}
