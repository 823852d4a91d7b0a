/*
 * Builds one JSON account object from string values set through the setters and appends it to a
 * JSON array kept on the Synapse message context. mediate first runs validateResponse on the type,
 * currency, product type and permissions. If that passes and retrieveAccountData recognises the
 * type, the object is added to the "accountData" array and the array's JSON text is stored again.
 * Repeated calls on the same context therefore accumulate accounts. mediate returns true whether
 * or not an account was added.
 */
package org.wso2.apim;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonBuilderMediator extends AbstractMediator {

    private static final Logger log = LoggerFactory.getLogger(JsonBuilderMediator.class);

    /**
     * Each field holds one account's value; ACCOUNT_TYPE has no setter of its own and is derived
     * in setCIF.
     */
    private String TYPE;
    private String ACCOUNT_ID;
    private String CURRENCY;
    private String ACCOUNT_TYPE;
    private String PRODUCT_TYPE;
    private String NAME;
    private String JOINT_ACCOUNT_NAMES;
    private String PERMISSIONS;
    private String DESCRIPTION;

    /**
     * Returns null for an unrecognised type, and callers treat that as "skip this account"; type
     * and permissions must be non-null because equals and contains are called on them.
     */
    private static JSONObject retrieveAccountData(String type, String accountId, String currency, String accountType, String productType, String name, String permissions, String description, String jointAccountNames) {
        JSONObject singleAccount = new JSONObject();
        String accountSubType = "";

        // Core Data

        singleAccount.put("AccountId", accountId);
        singleAccount.put("Currency", currency);
        singleAccount.put("AccountType", accountType);

        // Account Subtype

        if (type.equals("AccountsCASA")) {
            if (productType.equals("SA")) {
                accountSubType = "Savings";
            }

            else if (productType.equals("CA")) {
                accountSubType = "CurrentAccount";
            }
        }

        else if (type.equals("AccountsLoan")) {
            accountSubType = "Loan";
        }

        else if (type.equals("AccountsFD")) {
            accountSubType = "Savings";
        }

        else {
            log.info("Invalid sub type");
            return null;
        }

        // Account Description

        if (description != null) {
            singleAccount.put("Description", description);
        }

        // Detailed Account Data

        if (permissions.contains("ReadAccountsDetail")) {
            singleAccount.put("AccountSubType", accountSubType);
            JSONObject accountData = new JSONObject();
            accountData.put("SchemeName", "IBAN");
            accountData.put("Identification", accountId);


            // A single holder name takes precedence over joint names; if both are null the Name
            // key is omitted.
            if (name != null) {
                accountData.put("Name", name);
            }

            else if (jointAccountNames != null) {
                accountData.put("Name", jointAccountNames);
            }

            JSONArray accountArray = new JSONArray();
            accountArray.add(accountData);

            singleAccount.put("Account", accountArray);
        }

        return singleAccount;
    }

    public boolean mediate(MessageContext context) {

        // Validate the response. Need to ensure the following:
        //      1. For CASA accounts only accounts in BHD are accepted.
        //      2. CASA accounts need a product type
        //      3. Basic or detailed read permission is required
        if (validateResponse(getTYPE(), getCURRENCY(), getPRODUCT_TYPE(), getPERMISSIONS())) {

            JSONObject accountData = retrieveAccountData(getTYPE(), getACCOUNT_ID(), getCURRENCY(), getACCOUNT_TYPE(), getPRODUCT_TYPE(), getNAME(), getPERMISSIONS(), getDESCRIPTION(), getJOINT_ACCOUNT_NAMES());

            if (accountData != null) {
                // The array is read back so that accounts from earlier calls on this context are
                // kept; the cast assumes the property was last set here as a JSONArray.
                JSONArray accountList = (JSONArray) context.getProperty("accountData");

                if (accountList == null) {
                    accountList = new JSONArray();
                }

                accountList.add(accountData);

                context.setProperty("accountData", accountList);
                // The string form is regenerated on every addition so it always covers the whole
                // accumulated list.
                context.setProperty("accountDataString", accountList.toJSONString());
                context.setProperty("accountTest", "testing");
                log.info("--------------------ACCOUNT_DATA--------------------" + context.getProperty("accountData").toString());
            }
        }

        return true;
    }

    /**
     * Every check runs and any single failure makes the result false; for example AccountsCASA
     * with currency "USD" fails, while AccountsLoan skips the currency and product checks
     * entirely.
     */
    private boolean validateResponse(String type, String currency, String productType, String permissions) {
        boolean isValid = true;

        // Currency must be non-null for AccountsCASA, since equals is called on it.
        if (type.equals("AccountsCASA") && !currency.equals("BHD")) {
            isValid = false;
        }

        if (type.equals("AccountsCASA") && productType == null) {
            isValid = false;
        }

        // Either permission is accepted as a substring, so a combined permission string such as
        // "ReadAccountsBasic,ReadAccountsDetail" passes.
        if (permissions == null || !(permissions.contains("ReadAccountsBasic") || permissions.contains("ReadAccountsDetail"))) {
            isValid = false;
        }

        log.info("Validation result " + isValid);

        return isValid;
    }

    public String getTYPE() {
        return TYPE;
    }

    public String getACCOUNT_ID() {
        return ACCOUNT_ID;
    }

    public String getCURRENCY() {
        return CURRENCY;
    }

    public String getACCOUNT_TYPE() {
        return ACCOUNT_TYPE;
    }

    public String getPRODUCT_TYPE() {
        return PRODUCT_TYPE;
    }

    public String getNAME() {
        return NAME;
    }

    public String getPERMISSIONS() {
        return PERMISSIONS;
    }

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public String getJOINT_ACCOUNT_NAMES() {
        return JOINT_ACCOUNT_NAMES;
    }

    public void setTYPE(String TYPE) {
        this.TYPE = TYPE;
    }

    public void setACCOUNT_ID(String ACCOUNT_ID) {
        this.ACCOUNT_ID = ACCOUNT_ID;
    }

    public void setCURRENCY(String CURRENCY) {
        this.CURRENCY = CURRENCY;
    }

    /**
     * Sets ACCOUNT_TYPE from the first character of the given code, for example "0123" gives
     * Business and "123" gives Personal; the code must be non-null.
     */
    public void setCIF(String CIF) {

        // CIF codes starting with 0 are treated as business accounts
        if (CIF.startsWith("0")) {
            this.ACCOUNT_TYPE = "Business";
        }
        else {
            this.ACCOUNT_TYPE = "Personal";
        }
    }

    public void setPRODUCT_TYPE(String PRODUCT_TYPE) {
        this.PRODUCT_TYPE = PRODUCT_TYPE;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public void setPERMISSIONS(String PERMISSIONS) {
        this.PERMISSIONS = PERMISSIONS;
    }

    public void setDESCRIPTION(String DESCRIPTION) {
        this.DESCRIPTION = DESCRIPTION;
    }

    public void setJOINT_ACCOUNT_NAMES(String JOINT_ACCOUNT_NAMES) {
        this.JOINT_ACCOUNT_NAMES = JOINT_ACCOUNT_NAMES;
    }
}
