// Stand-in for Firebase Authentication (com.google.firebase.auth), written for this project.
package com.google.firebase.auth;

public class PlayGamesAuthProvider {
    private PlayGamesAuthProvider() {
    }

    /** Accepts the Google Sign-In stand-in's server auth codes "gpcode:<playerId>:<n>"; the identity is playerId. */
    public static AuthCredential getCredential(String serverAuthCode) {
        String playerId = null;
        if (serverAuthCode != null) {
            // Other codes yield a null identity that sign-in rejects; Firebase has Google check
            // any code.
            String[] parts = serverAuthCode.split(":");
            if (parts.length == 3 && parts[0].equals("gpcode") && !parts[1].isEmpty()) {
                playerId = parts[1];
            }
        }
        return new AuthCredential("playgames.google.com", playerId);
    }
}
