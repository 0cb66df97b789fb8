/*
 * Builds every endpoint address by appending a fixed path to one base address. Pointing the app at
 * another service therefore only needs the eservice.url system property set before this class is
 * first loaded. All fields are static finals computed at class initialisation, so changing the
 * property afterwards has no effect.
 */
package info.androidhive.CJCUmedicalCarefully.app;

/**
 * Addresses of the e-service endpoints. The base address comes from the system property
 * "eservice.url" and defaults to this machine.
 */
public class AppConfig {
    /**
     * The default carries an explicit port because AppTest parses this address to choose the port
     * it starts its service on.
     */
    public static final String URL_BASE = System.getProperty("eservice.url", "http://localhost:8080");

    public static final String URL_REGISTER = URL_BASE + "/register";
    public static final String URL_UPDATEMEMBERDATA = URL_BASE + "/updateMemberData";
    public static final String URL_SEARCHFRIEND = URL_BASE + "/searchFriend";
    public static final String URL_getFriendDeviceID = URL_BASE + "/getFriendDeviceID";
    public static final String URL_ADDFRIEND = URL_BASE + "/addFriend";
    public static final String URL_GETWAITFORVERIFY = URL_BASE + "/getWaitForVerify";
    public static final String URL_ACCEPTORREFUSEFRIEND = URL_BASE + "/acceptORrefuseFriend";
    public static final String URL_GETMYFRIENDS = URL_BASE + "/getMyFriends";
    public static final String URL_INSERTALERT = URL_BASE + "/insertAlert";
    public static final String URL_SELECTALERT = URL_BASE + "/selectAlert";
    public static final String URL_updateAlertStatus = URL_BASE + "/updateAlertStatus";
    public static final String URL_selectRecord = URL_BASE + "/selectRecord";
    public static final String URL_setMedicalName = URL_BASE + "/setMedicalName";
    public static final String URL_sendNotification = URL_BASE + "/sendNotification";
}
