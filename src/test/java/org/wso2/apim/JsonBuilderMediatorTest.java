/*
 * Tests a class mediator by assembling Synapse sequence XML from comma-separated NAME=value
 * strings, running it through SequenceRunner, and checking the accountData list and the
 * accountDataString property left on the message context. The helpers nest: account builds one
 * class element, run wraps elements in a sequence, single takes the first accountData entry, and
 * subType and holder read fields from that entry. Each run uses a fresh context, so only
 * invocations within one sequence share a list.
 */
package org.wso2.apim;

import org.apache.synapse.MessageContext;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class JsonBuilderMediatorTest {

    /**
     * Ends with a comma so further pairs can be appended directly, and carries no PRODUCT_TYPE.
     */
    private static final String LOAN = "TYPE=AccountsLoan,ACCOUNT_ID=L1,CURRENCY=BHD,CIF=1,";
    private static final String BASIC = "PERMISSIONS=ReadAccountsBasic";
    private static final String DETAIL = "PERMISSIONS=ReadAccountsDetail";

    // One <class> invocation of the mediator, with a property per NAME=value pair.
    private static String account(String properties) {
        StringBuilder xml = new StringBuilder("<class name=\"org.wso2.apim.JsonBuilderMediator\">");
        // A value may hold spaces but no comma or equals sign, and is not XML-escaped; a trailing
        // comma adds no empty pair because split drops trailing empty strings.
        for (String property : properties.split(",")) {
            String[] nameAndValue = property.split("=");
            xml.append("<property name=\"").append(nameAndValue[0]).append("\" value=\"").append(nameAndValue[1]).append("\"/>");
        }
        return xml.append("</class>").toString();
    }

    private static MessageContext run(String... mediators) throws Exception {
        return SequenceRunner.run("<sequence xmlns=\"http://ws.apache.org/ns/synapse\" name=\"test\">" + String.join("", mediators) + "</sequence>");
    }

    private static JSONObject single(String properties) throws Exception {
        // Assumes the mediator accepted the account; if it was rejected, accountData is null and
        // this throws instead of failing an assertion.
        return (JSONObject) ((JSONArray) run(account(properties)).getProperty("accountData")).get(0);
    }

    private static Object subType(String type, String productType) throws Exception {
        // For example, ("AccountsCASA", "SA") yields
        // TYPE=AccountsCASA,ACCOUNT_ID=A1,CURRENCY=BHD,CIF=1,PRODUCT_TYPE=SA,PERMISSIONS=ReadAccountsDetail;
        // the detail permission is needed because basic output has no AccountSubType.
        return single("TYPE=" + type + ",ACCOUNT_ID=A1,CURRENCY=BHD,CIF=1,PRODUCT_TYPE=" + productType + "," + DETAIL).get("AccountSubType");
    }

    private static JSONObject holder(String names) throws Exception {
        // names must be empty or end with a comma, since it sits between LOAN and DETAIL.
        return (JSONObject) ((JSONArray) single(LOAN + names + DETAIL).get("Account")).get(0);
    }

    @Test
    public void validAccountLandsInAccountDataAndItsString() throws Exception {
        MessageContext context = run(account("TYPE=AccountsCASA,ACCOUNT_ID=BH01,CURRENCY=BHD,CIF=123,PRODUCT_TYPE=SA,NAME=Sara,"
                + "DESCRIPTION=Salary," + DETAIL));

        Object expected = JSONValue.parse("[{\"AccountId\":\"BH01\",\"Currency\":\"BHD\",\"AccountType\":\"Personal\",\"Description\":\"Salary\","
                + "\"AccountSubType\":\"Savings\",\"Account\":[{\"SchemeName\":\"IBAN\",\"Identification\":\"BH01\",\"Name\":\"Sara\"}]}]");
        assertEquals(expected, context.getProperty("accountData"));
        // The string form must parse back to the same structure as the list.
        assertEquals(expected, JSONValue.parse((String) context.getProperty("accountDataString")));
    }

    @Test
    public void invocationsCollectEveryAcceptedAccountInOneList() throws Exception {
        // Two invocations in one sequence; the asserts below show entries kept in invocation
        // order.
        MessageContext context = run(account(LOAN + BASIC), account("TYPE=AccountsFD,ACCOUNT_ID=F2,CURRENCY=USD,CIF=1," + BASIC));

        JSONArray accounts = (JSONArray) context.getProperty("accountData");
        assertEquals(2, accounts.size());
        assertEquals("L1", ((JSONObject) accounts.get(0)).get("AccountId"));
        assertEquals("F2", ((JSONObject) accounts.get(1)).get("AccountId"));
        assertEquals(accounts, JSONValue.parse((String) context.getProperty("accountDataString")));
    }

    @Test
    public void rejectedAccountsAddNothingAndMediationGoesOn() throws Exception {
        // Each invocation differs from an accepted account in one way: USD currency, no
        // PRODUCT_TYPE, no permission, a ReadBalances permission, or a Card type.
        MessageContext context = run(account("TYPE=AccountsCASA,ACCOUNT_ID=U1,CURRENCY=USD,CIF=1,PRODUCT_TYPE=CA," + DETAIL),
                account("TYPE=AccountsCASA,ACCOUNT_ID=A1,CURRENCY=BHD,CIF=1," + DETAIL),
                account(LOAN), account(LOAN + "PERMISSIONS=ReadBalances"),
                account("TYPE=AccountsCard,ACCOUNT_ID=C1,CURRENCY=BHD,CIF=1," + DETAIL),
                "<property name=\"after\" value=\"reached\"/>");

        assertNull(context.getProperty("accountData"));
        // The later property mediator still ran, so a rejection does not stop the sequence.
        assertEquals("reached", context.getProperty("after"));
    }

    @Test
    public void accountTypeFollowsCif() throws Exception {
        // The two CIFs differ only in whether the leading digit is zero.
        assertEquals("Business", single("TYPE=AccountsLoan,ACCOUNT_ID=L1,CURRENCY=BHD,CIF=0123," + BASIC).get("AccountType"));
        assertEquals("Personal", single("TYPE=AccountsLoan,ACCOUNT_ID=L1,CURRENCY=BHD,CIF=1230," + BASIC).get("AccountType"));
    }

    @Test
    public void subTypeFollowsTypeAndProductType() throws Exception {
        assertEquals("Savings", subType("AccountsCASA", "SA"));
        assertEquals("CurrentAccount", subType("AccountsCASA", "CA"));
        // An unrecognised product type still gives the key, with an empty string.
        assertEquals("", subType("AccountsCASA", "TD"));
        assertEquals("Loan", subType("AccountsLoan", "LN"));
        assertEquals("Savings", subType("AccountsFD", "FD"));
    }

    @Test
    public void basicPermissionLeavesOutSubTypeAndAccountAndNoDescriptionLeavesOutDescription() throws Exception {
        // Exact equality also proves the Account array is absent, even though NAME is set.
        assertEquals(JSONValue.parse("{\"AccountId\":\"L1\",\"Currency\":\"BHD\",\"AccountType\":\"Personal\"}"),
                single(LOAN + "NAME=Sara," + BASIC));
    }

    @Test
    public void nameComesFromNameElseJointNamesElseIsLeftOut() throws Exception {
        assertEquals("Sara", holder("NAME=Sara,JOINT_ACCOUNT_NAMES=Sara and Ali,").get("Name"));
        assertEquals("Sara and Ali", holder("JOINT_ACCOUNT_NAMES=Sara and Ali,").get("Name"));
        assertFalse(holder("").containsKey("Name"));
    }
}
