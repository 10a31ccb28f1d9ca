/*
 * Holds each settings profile under a name, plus the name of the active one. getDefault builds a
 * single default profile named "Profile" and makes it active. integrityCheck repairs a loaded or
 * edited object so the active name matches a stored profile, then has each profile fill in its own
 * null sections.
 */
package ru.norrezo.wmsmobile.infrastructure.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppSettings {

    public String Profile;
    public Map<String, ProfileSettings> Profiles;

    public static AppSettings getDefault()
    {
        AppSettings appSettings = new AppSettings();

        appSettings.Profile = "Profile";

        appSettings.Profiles = new HashMap<String, ProfileSettings>();

        appSettings.Profiles.put("Profile", ProfileSettings.getDefault());

        return appSettings;
    }

    public void integrityCheck()
    {
        if (Profiles == null)
            Profiles = new HashMap<String, ProfileSettings>();

        // An empty map gets the default profile under the name getDefault uses, and that name
        // becomes active. This has to come first, because get(0) on an empty key list would throw.
        if (Profiles.isEmpty())
        {
            Profiles.put("Profile", ProfileSettings.getDefault());
            Profile = "Profile";
        }
        else if (Profile == null || Profile.isEmpty() || !Profiles.containsKey(Profile))
        {
            // A missing, empty or unknown name takes a stored profile. HashMap key order is
            // unspecified, so which profile becomes active here is arbitrary.
            Profile = new ArrayList<>(Profiles.keySet()).get(0);
        }

        // Each profile then replaces its own null sections with their defaults.
        for (ProfileSettings profile : new ArrayList<ProfileSettings>(Profiles.values()))
            profile.integrityCheck();
    }
}
