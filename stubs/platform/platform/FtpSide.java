// Stand-in for the game platform's server, used by tests and the start:
// the FTP side (crash-log uploads), an Apache FtpServer with one user configured in code.
package platform;

import java.io.File;
import java.util.List;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

final class FtpSide {
    static final String USER = "YOUR_FTP_USER";
    static final String PASSWORD = "YOUR_FTP_PASSWORD";

    private FtpSide() {}

    /** Starts FTP on 127.0.0.1:port, passive ports 18430-18439, one user whose home is {@code home}. */
    static FtpServer start(int port, File home) throws Exception {
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassivePorts("18430-18439");
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

        ConnectionConfigFactory connections = new ConnectionConfigFactory();
        connections.setAnonymousLoginEnabled(false);

        File usersFile = File.createTempFile("platform-ftp-users", ".properties"); // empty to start with
        usersFile.deleteOnExit();
        PropertiesUserManagerFactory usersFactory = new PropertiesUserManagerFactory();
        usersFactory.setFile(usersFile);
        usersFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager users = usersFactory.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setConnectionConfig(connections.createConnectionConfig());
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }
}
