package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The corporate (kiosk) accounts used on this device, at most one signed in at a time, and the
 * settings that go with them. Kept by SecureDataHandler through parseToJSON / fillObjectFromJSON.
 */
public class CorporateData implements JSONParcelable {

  private final List<CorporateAccount> corporateAccounts = new ArrayList<>();
  /**
   * Empty until the first sign-in; it is kept when signing out, to prefill the login form.
   */
  private String lastSignedInCorporateLogin = "";
  private boolean autoConnectEnabled;
  private boolean sessionProtectionEnabled;

  /**
   * Signs in the account for this login, after a successful login call, and signs out any other.
   */
  public void signInCorporateAccount(String login, String password, String token) {
    // Every account is signed out in the same pass, so at most one is signed in afterwards.
    CorporateAccount signedInAccount = null;
    for (CorporateAccount account : corporateAccounts) {
      account.accountSignedIn = false;
      // Logins are compared exactly, case included.
      if (TextUtils.equals(account.corporateLogin, login)) {
        signedInAccount = account;
      }
    }
    // An unknown login adds an account; the existing accounts stay in the list.
    if (signedInAccount == null) {
      signedInAccount = new CorporateAccount();
      signedInAccount.corporateLogin = login;
      corporateAccounts.add(signedInAccount);
    }
    signedInAccount.corporatePassword = password;
    signedInAccount.corporateToken = token;
    signedInAccount.accountSignedIn = true;
    lastSignedInCorporateLogin = login;
  }

  /**
   * The signed-in account, or an empty account that is not signed in.
   */
  public CorporateAccount getSignedInCorporateAccount() {
    for (CorporateAccount account : corporateAccounts) {
      if (account.accountSignedIn) {
        return account;
      }
    }
    // A new empty account on each miss, so callers need no null check; changes to it are not kept
    // in the list.
    return new CorporateAccount();
  }

  /**
   * Signing out forgets the passwords and tokens; the last login stays to prefill the form.
   */
  public void signOutAllCorporateAccounts() {
    // Accounts stay in the list; only their sign-in state and credentials are cleared.
    for (CorporateAccount account : corporateAccounts) {
      account.accountSignedIn = false;
      account.corporatePassword = "";
      account.corporateToken = "";
    }
  }

  public String getLastSignedInCorporateLogin() {
    return lastSignedInCorporateLogin;
  }

  public boolean isAutoConnectEnabled() {
    return autoConnectEnabled;
  }

  public void setAutoConnectEnabled(boolean autoConnectEnabled) {
    this.autoConnectEnabled = autoConnectEnabled;
  }

  /**
   * When enabled, changing account cancels the running downloads (the user is asked first).
   */
  public boolean isSessionProtectionEnabled() {
    return sessionProtectionEnabled;
  }

  public void setSessionProtectionEnabled(boolean sessionProtectionEnabled) {
    this.sessionProtectionEnabled = sessionProtectionEnabled;
  }

  @Override
  public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
    // Replaces the accounts rather than merging them; a missing "accounts" array leaves none.
    corporateAccounts.clear();
    JSONArray accountsArray = jsonObject.optJSONArray("accounts");
    for (int i = 0; i < (accountsArray == null ? 0 : accountsArray.length()); i++) {
      JSONObject accountJSON = accountsArray.getJSONObject(i);
      CorporateAccount account = new CorporateAccount();
      // An entry without "login" throws JSONException, with the earlier entries already added.
      account.corporateLogin = accountJSON.getString("login");
      account.corporatePassword = accountJSON.optString("password");
      account.corporateToken = accountJSON.optString("token");
      // Stored data could mark several accounts signed in; getSignedInCorporateAccount returns the
      // first of them.
      account.accountSignedIn = accountJSON.optBoolean("signedIn");
      corporateAccounts.add(account);
    }
    lastSignedInCorporateLogin = jsonObject.optString("lastSignedInLogin");
    autoConnectEnabled = jsonObject.optBoolean("autoConnectEnabled");
    sessionProtectionEnabled = jsonObject.optBoolean("sessionProtectionEnabled");
  }

  @Override
  public JSONObject parseToJSON() {
    // Writes the keys fillObjectFromJSON reads, passwords and tokens included as they are.
    JSONObject jsonObject = new JSONObject();
    try {
      JSONArray accountsArray = new JSONArray();
      for (CorporateAccount account : corporateAccounts) {
        JSONObject accountJSON = new JSONObject();
        accountJSON.put("login", account.corporateLogin);
        accountJSON.put("password", account.corporatePassword);
        accountJSON.put("token", account.corporateToken);
        accountJSON.put("signedIn", account.accountSignedIn);
        accountsArray.put(accountJSON);
      }
      jsonObject.put("accounts", accountsArray);
      jsonObject.put("lastSignedInLogin", lastSignedInCorporateLogin);
      jsonObject.put("autoConnectEnabled", autoConnectEnabled);
      jsonObject.put("sessionProtectionEnabled", sessionProtectionEnabled);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObject;
  }

  /**
   * The fields change only through CorporateData; other code reads them through the getters.
   */
  public static class CorporateAccount {
    private String corporateLogin = "";
    private String corporatePassword = "";
    private String corporateToken = "";
    private boolean accountSignedIn;

    public String getCorporateLogin() {
      return corporateLogin;
    }

    public String getCorporatePassword() {
      return corporatePassword;
    }

    /**
     * Sent as kioskUserToken with the catalogue calls while signed in.
     */
    public String getCorporateToken() {
      return corporateToken;
    }

    public boolean isAccountSignedIn() {
      return accountSignedIn;
    }
  }
}
