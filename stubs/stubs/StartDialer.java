// The start, not a test: Robolectric (the Android host) builds and starts ConnectionService with
// the settings given as -Ddialer.<name>=<value>, beside the stand-ins that they point at, and
// prints the app's log and what it did. README.md lists the values.
package stubs;

import com.elvalio.itelmobiledialer.service.ConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartDialer {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        List<String> settings = new ArrayList<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("dialer.")) {
                settings.add(name.substring("dialer.".length()));
                settings.add(System.getProperty(name));
            }
        }
        String switchIp = System.getProperty("dialer.switchIp", "127.0.0.1");
        int switchPort = Integer.parseInt(System.getProperty("dialer.switchPort", "5060"));
        int headerLength = Integer.parseInt(System.getProperty("dialer.headerLength", "0"));
        List<Switch> switches = new ArrayList<>();
        switches.add(new Switch(switchIp, switchPort, headerLength));
        switches.get(0).silent = Boolean.getBoolean("silentSwitch");
        String tls = System.getProperty("dialer.tlsAddress", "");
        if (!tls.isEmpty()) {
            switches.get(0).tls(Integer.parseInt(tls.substring(tls.lastIndexOf(':') + 1)), Boolean.getBoolean("silentTls"));
        }
        String providerUrl = System.getProperty("dialer.providerUrl", "");
        if (!providerUrl.isEmpty()) {
            String providerIp = System.getProperty("providerIp");
            new ProviderPage(new URL(providerUrl).getPort(), providerIp);
            if (providerIp != null) {
                switches.add(new Switch(providerIp, switchPort, headerLength));
            }
        }
        for (String account : System.getProperty("accounts", "").split(",")) {
            for (Switch stub : switches) {
                if (account.contains(":")) {
                    stub.accounts.put(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
                }
            }
        }
        for (String proxy : System.getProperty("dialer.proxyAddresses", "").split(",")) {
            if (!proxy.isEmpty()) {
                new Relay(proxy.substring(0, proxy.lastIndexOf(':')), Integer.parseInt(proxy.substring(proxy.lastIndexOf(':') + 1)));
            }
        }

        ConnectionService service = Dialer.start(settings.toArray(new String[0]));
        Dialer.idleFor(1000 * Integer.parseInt(System.getProperty("seconds", "5")));
        int mediaPort = Integer.parseInt(System.getProperty("dialer.mediaPort", "0"));
        if (mediaPort > 0) {
            System.out.println("media: " + (new AudioEngine().talk(mediaPort, 20) ? "RTP came back" : "nothing came back"));
        }
        System.out.println("registered: " + service.provider.registered + " (account \"" + service.getUserName() +
                "\", network " + ConnectionService.networkType + ")");
        for (Switch stub : switches) {
            System.out.println("switch at " + switchIp + ": received " + stub.received.size() + " messages");
            switchIp = System.getProperty("providerIp");
        }
        service.onDestroy();
    }
}
