package com.garvenor.android.vlcremote_us.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One remote computer. It has either a single address or a list of networks. It is saved and
 * restored through toJSON and the JSONObject constructor.
 */
public class ComputerEntry implements Serializable {

    private static final String JSON_NAME = "name";
    private static final String JSON_ADDRESS = "address";
    private static final String JSON_NETWORKS = "networks";
    private static final String JSON_LOGIN = "login";
    private static final String JSON_PASSWORD = "password";
    private static final String JSON_ISV3 = "isv3";

    public static final String DEFAULT_PASSWORD = "vlcremote";
    private static final String DEFAULT_LOGIN = "";
    public ArrayList<String> mNetworks = new ArrayList<>();

    public String name;
    private String login, password;
    public String address;
    private ArrayList<String> networks;
    public boolean isV3;
    private final ArrayList<String> requestSemaphores = new ArrayList<>();

    private boolean hsIdentified;
    private boolean nameIsTrusted;

    public ComputerEntry(String newName, String newAddress) {
        name = newName;
        address = newAddress;
        login = DEFAULT_LOGIN;
        password = DEFAULT_PASSWORD;
    }

    public ComputerEntry(String newName, String[] newNetworks) {
        name = newName;
        networks = new ArrayList<>();
        Collections.addAll(networks, newNetworks);
        login = DEFAULT_LOGIN;
        password = DEFAULT_PASSWORD;
    }

    /**
     * Missing keys become "" or false here, so login and password default to "", not to the
     * defaults the other constructors use. Networks stays null unless the key exists, and a
     * non-string element throws ClassCastException.
     */
    public ComputerEntry(JSONObject jsonObject) throws JSONException {
        name = jsonObject.optString(JSON_NAME, "");
        login = jsonObject.optString(JSON_LOGIN, "");
        password = jsonObject.optString(JSON_PASSWORD, "");
        isV3 = jsonObject.optBoolean(JSON_ISV3, false);

        if (jsonObject.has(JSON_NETWORKS)) {
            JSONArray jsonArray = jsonObject.getJSONArray(JSON_NETWORKS);
            networks = new ArrayList<>();
            for (int index = 0; index < jsonArray.length(); index++) {
                networks.add((String) jsonArray.get(index));
            }
            address = "";
        }

        address = jsonObject.optString(JSON_ADDRESS, "");

        //TODO: decide if we should check for repeated networks in this
        // entry. It may be a manual fix needed when changing structure of
        // saved networks.
    }

    /**
     * Split the name to ignore the hostname (in brackets) of some OSes.
     */
    public static String improvedName(String name) {
        if (name == null) return null;

        // Example: "Office [host]" gives "Office ". "ab[host]" and "[host]" come back whole,
        // because the part before the bracket must be longer than 2 characters.
        String[] aux = name.split("\\[");
        if (aux.length > 0 && aux[0].length() > 2)
            return aux[0];

        return name;
    }

    /**
     * Check if the given string looks like a hexadecimal number
     * (case insensitive), following the regular expression [0-9a-f]+.
     */
    public static boolean looksHexadecimal(String str) {
        // Example: "00a1B2" is true. An empty string is false.
        return (
                (str != null) &&
                        (str.length() != 0) &&
                        (str.replaceAll("(?i)[0-9a-f]+", "").length() == 0));
    }

    /**
     * Check if the given string looks like an IP address.
     */
    public static boolean looksLikeIp(String str) {
        if (str == null || str.length() < 7)
            return false;

        String[] parts = str.split("\\.");
        if (parts.length != 4)
            return false;

        return str.replaceAll("[0-9]+(?:\\.[0-9]+){3}(:[0-9]+)?", "").length() == 0;
    }

    /**
     * Check if the given string looks like an IP, port or protocol version  number.
     */
    public static boolean looksNumeric(String str) {
        if (str == null || str.length() == 0)
            return false;

        // True when at least half the characters are digits. "v1.2.3" gives 1 - 3/6 = 0.5, so
        // true. "abc12" gives 0.6, so false.
        return (1 - (float) str.replaceAll("[0-9]+", "").length() / str.length()) >= 0.5f;
    }

    /**
     * Score the name to access how good it is. This will help to keep
     * the best name and avoid replacing it by an IP or port number.
     */
    private int nameScore(String str) {
        int length = str.length();

        if (length >= 5)
            length = 50 - length;

        // Penalize names that look like an IP address.
        if (looksLikeIp(str))
            return length - 1000;

        // Penalize names that look like a version number.
        if (looksNumeric(str))
            return length - 2000;

        // Penalize names that look like hardware directly.
        if (looksHexadecimal(str))
            return length - 3000;

        return length;
    }

    /**
     * Duplicates are kept. removeSemaphore drops every copy.
     */
    public synchronized void addSemaphore(String s) {
        requestSemaphores.add(s);
    }

    public String baseAddress() {
        if ((address == null || address.length() == 0) && networks != null && networks.size() > 0) {
            address = networks.get(0);
        }
        if (address == null)
            address = "";

        if (address.contains(":"))
            return String.format("http://%s/", address);
        else
            return String.format("http://%s:8080/", address);
    }

    /**
     * This overloads rather than overrides Object.equals, so collections do not use it. Names
     * match case-insensitively. If exactly one side has networks, the result is false.
     */
    public boolean equals(ComputerEntry computerEntry) {
        if (!name.equalsIgnoreCase(computerEntry.name)) {
            return false;
        }
        if (networks == null && computerEntry.networks == null) {
            if (address.equals(computerEntry.address)) {
                return true;
            }
        }
        if (networks != null && computerEntry.networks != null) {
            if (networks.size() != computerEntry.networks.size()) {
                // When this entry has more networks, the missing ones are copied into the other
                // entry and the result is true.
                if (networks.size() > computerEntry.networks.size()) {
                    for (String n : networks) {
                        if (!computerEntry.networks.contains(n)) {
                            computerEntry.networks.add(n);
                        }
                    }
                    return true;
                } else {
                    for (String n : networks) {
                        if (!computerEntry.networks.contains(n)) {
                            return false;
                        }
                    }
                    return true;
                }
            } else {
                for (String n : networks) {
                    if (!computerEntry.networks.contains(n)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public String getAddress() {
        return address;
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getNetworks() {
        // Created lazily so callers can always add to the returned list.
        if (networks == null) {
            networks = new ArrayList<>();
        }
        return networks;
    }

    public String getPassword() {
        return password;
    }

    public String getRemoteId() {
        return name + "/" + address;
    }

    public synchronized void removeSemaphore(String s) {
        requestSemaphores.removeAll(Collections.singleton(s));
    }

    public synchronized Boolean semaphoreSet(String s) {
        return requestSemaphores.contains(s);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonComputer = new JSONObject();
        jsonComputer.put(JSON_NAME, getName());
        jsonComputer.put(JSON_ADDRESS, getAddress());
        jsonComputer.put(JSON_LOGIN, getLogin());
        jsonComputer.put(JSON_PASSWORD, getPassword());
        jsonComputer.put(JSON_ISV3, isV3);

        // A null list is left out and reads back as null. An empty list reads back as empty.
        if (networks != null) {
            jsonComputer.put(JSON_NETWORKS, new JSONArray(networks));
        }
        return jsonComputer;
    }

    public String toString() {
        return '[' + name + "] on " + address;
    }

    /**
     * Update the name of the PC if we are sure it's HS and not some
     * other random service, or if the candidate name is better than
     * the current one. Returns true if the name was changed.
     */
    public boolean updateNameIfBetter(String candName, Boolean candIsTrusted) {
        // Once a trusted name is set, nothing replaces it.
        if (nameIsTrusted) {
            return false;
        }
        candName = improvedName(candName);
        if (candName.equals(name)) {
            //Nothing to do if the new name is the same as the old one
            return false;
        }
        if (candName.length() == 0) {
            //Never update a name with an empty string
            return false;
        }
        if (name == null || name.length() == 0) {
            //Always store some name, even if it isn't trusted. It's better than nothing
            name = candName;
            return true;
        }
        //Updating to a name of a trusted mDNS service - fix our names
        if (candIsTrusted) {
            nameIsTrusted = true;
            name = candName;
            return true;
        }
        //Both old and new names not trusted - use the most-informative name
        int oldScr = nameScore(name);
        int newScr = nameScore(candName);
        // Only a strictly higher score replaces the name, so ties keep the old one.
        if (newScr > oldScr) {
            name = candName;
            return true;
        }
        return false;
    }

    public Boolean updateWithComputer(ComputerEntry c) {
        Boolean res = updateNameIfBetter(c.name, c.hsIdentified);
        //Merge c's networks into our list; an entry built from an address has none
        if (c.networks != null) {
            for (String net : c.networks) {
                if (!getNetworks().contains(net)) {
                    getNetworks().add(net);
                }
            }
        }
        return res;
    }

    /**
     * Update the host with new information coming from a service.
     * Returns true if the name was changed or the host was newly identified as HS.
     */
    public Boolean updateWithService(ComputerEntry c, String serviceName) {
        Boolean res = false;

        // Merge in names and networks
        boolean servNameOld = serviceName.startsWith("hs-");
        // res turns true only the first time the host is identified.
        if (servNameOld) {
            res = res || !hsIdentified;
            hsIdentified = true;
        }
        // "_hs-" and "hs-" can't both match, so a service is either old-style or trusted.
        Boolean servNameTrusted = serviceName.startsWith("_hs-");
        // The call comes before "|| res" so it always runs, even when res is already true.
        res = updateNameIfBetter(c.name, servNameTrusted) || res;

        //Merge c's networks into our list; an entry built from an address has none
        if (c.networks != null) {
            for (String net : c.networks) {
                if (!getNetworks().contains(net)) {
                    getNetworks().add(net);
                }
            }
        }
        return res;
    }
}
