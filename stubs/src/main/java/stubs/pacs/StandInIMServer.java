/*
 * Stand-in for the PACS server's XMPP (instant messaging) server, a host that can't be had here:
 * Apache Vysper (Maven Central) serves as it. The stand-in PACS server (StandInPacsServer) starts it
 * where server/TorvodorServer.properties switches the messenger on (Torvodor.EnableIMServer), on the
 * host name and port given there (Torvodor.IMServer.hostName, Torvodor.IMServer.port), with TLS (a
 * self-signed certificate for the host name, made at start with the JDK's keytool). Its users are the
 * stand-in's users whose IM group is active, each under the core user ID of their profile
 * (<userId>@<host name>), who log in with the key that IMUserDetailService.activateIMUser gave them
 * (StandInIMUserDetail); each one's roster holds the others, under the names of their groups.
 */
package stubs.pacs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.RosterGroup;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.server.XMPPServer;

public class StandInIMServer {

    private static final String KEYSTORE_PASSWORD = "standin";

    private XMPPServer itsServer;

    /**
     * Starts the XMPP server if the server properties switch the messenger on.
     */
    public void start() throws Exception {
        Properties aServerProperties = StandInData.properties("server/TorvodorServer.properties");
        if (!Boolean.parseBoolean(aServerProperties.getProperty("Torvodor.EnableIMServer", "false").trim())) {
            return;
        }
        // the SSL filter of Vysper's MINA 2.0.2 predates TLS 1.3, whose handshake it stalls now and then
        if (System.getProperty("jdk.tls.server.protocols") == null) {
            System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
        }
        String aDomain = aServerProperties.getProperty("Torvodor.IMServer.hostName").trim().toLowerCase();
        OpenStorageProviderRegistry aStorage = new OpenStorageProviderRegistry();
        aStorage.add(new KeyAuthorization());
        aStorage.add(rosters(aDomain));
        XMPPServer aServer = new XMPPServer(aDomain);
        aServer.setStorageProviderRegistry(aStorage);
        TCPEndpoint anEndpoint = new TCPEndpoint();
        anEndpoint.setPort(Integer.parseInt(aServerProperties.getProperty("Torvodor.IMServer.port", "5222").trim()));
        aServer.addEndpoint(anEndpoint);
        File aKeyStore = keyStore(aDomain);
        try (FileInputStream anInput = new FileInputStream(aKeyStore)) {
            aServer.setTLSCertificateInfo(anInput, KEYSTORE_PASSWORD);
            aServer.start();
            // a server that did not start has nothing to stop
            itsServer = aServer;
        } finally {
            aKeyStore.delete();
        }
    }

    public void stop() {
        if (itsServer != null) {
            itsServer.stop();
        }
    }

    /** The rosters: each IM user has the others, under the names of their groups, with presence both ways. */
    private static MemoryRosterManager rosters(String theDomain) throws Exception {
        MemoryRosterManager aRosters = new MemoryRosterManager();
        List<String> aLogins = StandInIMUserDetail.imLogins();
        for (String aLogin : aLogins) {
            for (String aContact : aLogins) {
                if (!aContact.equals(aLogin)) {
                    List<RosterGroup> aGroups = new ArrayList<RosterGroup>();
                    for (String aGroup : StandInData.values(StandInServices.users(), aContact + ".groups")) {
                        aGroups.add(new RosterGroup(aGroup));
                    }
                    aRosters.addContact(jid(aLogin, theDomain), new RosterItem(jid(aContact, theDomain),
                        StandInIMUserDetail.displayName(aContact), SubscriptionType.BOTH, AskSubscriptionType.NOT_SET, aGroups));
                }
            }
        }
        return aRosters;
    }

    private static Entity jid(String theLogin, String theDomain) throws IOException {
        return new EntityImpl(String.valueOf(StandInIMUserDetail.coreUserId(theLogin)), theDomain, null);
    }

    /** A key store with a new self-signed certificate for theDomain, made with the JDK's keytool. */
    private static File keyStore(String theDomain) throws Exception {
        File aKeyStore = Files.createTempFile("standin-im", ".jks").toFile();
        aKeyStore.delete();
        Process aKeyTool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
            "-alias", theDomain, "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=" + theDomain,
            "-storetype", "JKS", "-keystore", aKeyStore.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
            .redirectErrorStream(true).start();
        aKeyTool.getInputStream().readAllBytes();
        if (aKeyTool.waitFor() != 0) {
            throw new IOException("keytool could not make the XMPP server's certificate");
        }
        return aKeyStore;
    }

    /** A user logs in with the key that activateIMUser gave them. */
    private static class KeyAuthorization implements UserAuthorization {
        public boolean verifyCredentials(Entity theJid, String thePassword, Object theCredentials) {
            return StandInIMUserDetail.isKeyOf(theJid.getNode(), thePassword);
        }

        public boolean verifyCredentials(String theUsername, String thePassword, Object theCredentials) {
            int anAt = theUsername.indexOf('@');
            return StandInIMUserDetail.isKeyOf(anAt < 0 ? theUsername : theUsername.substring(0, anAt), thePassword);
        }
    }
}
