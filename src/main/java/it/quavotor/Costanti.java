/*
 * Holds the constants MainActivity reads: the stream address, the Italian messages for its dialog,
 * toasts and notification, and the timing and length limits used for the now-playing title.
 */
package it.quavotor;

public class Costanti {

    // Streaming URL
    protected static final String URL = "http://stream.example:8400";

    protected static final String URL_INFO = "https://m.facebook.com/otherradio?refsrc=http%3A%2F%2Fwww.facebook.com%2Fotherradio&_rdr";
    
    // Notification Stuff
    protected static final String MSG_TITLE= "RadioExample";
    /**
     * MSG_NOTIFY is the text of the ongoing notification posted when BACK or HOME is pressed
     * during playback; tapping it brings MainActivity back.
     */
    protected static final String MSG_NOTIFY = "Clicca qui per tornare all'app";
    protected static final String MSG_PLAY = "Premi play per ascoltare";
    protected static final String MSG_INFO_WAIT = "Attendi qualche istante. Caricamento in corso...";
    /**
     * MSG_COLLEGAMENTO fills the progress dialog while the stream prepares, and MSG_ERRORE the
     * toast shown when prepare fails.
     */
    protected static final String MSG_COLLEGAMENTO = "Collegamento in corso con RadioExample";
    protected static final String MSG_ERRORE = "Collegamento non riuscito con RadioExample";
    protected static final String MSG_NO_NETWORK = "Attenzione!!! E' necessaria una connessione di rete per potere ascoltare la radio on line";
    /**
     * MSG_CHIAMATA replaces the title, in yellow, when a call rings or is answered.
     */
    protected static final String MSG_CHIAMATA = "Premi play per rientrare su RadioExample";
    
    // Update interval in milliseconds (every 10 seconds)
    protected static final int PERIOD = 10000;

    // Start delay in milliseconds
    protected static final int DELAY = 100;

    // Maximum title length
     protected static final int MAX_LEN_TITLE = 70;
}
