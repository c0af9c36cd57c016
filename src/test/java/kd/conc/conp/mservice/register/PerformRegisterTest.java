/*
 * Tests the receipt and payment register flow end to end against the in-memory store. Each test
 * starts from cleared storage and freshly saved master data. It then calls the services by name,
 * through the EC entry, or through PerformRegisterService directly, and reads back every
 * mscon_rcptpayregister bill sorted by id. The recRow and payRow builders fill in the fields the
 * services read, and single tests change one key to reach an edge case: a wrongly typed value, a
 * missing amount, another core bill or an unknown plan. Reference fields are compared with
 * assertSame, because the bills point at the very objects saved in setup.
 */
package kd.conc.conp.mservice.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conp.mservice.register.business.PerformRegisterService;
import kd.conc.conp.mservice.register.impl.RecWriteBackServiceImpl;
import kd.conc.conp.servicehelper.ServiceFactory;

public class PerformRegisterTest {

    /**
     * Rebuilt before every test; the tests hold on to the saved objects so they can check that the
     * bills refer to these same instances.
     */
    private DynamicObject org;
    private DynamicObject settleOrg;
    private DynamicObject currency;
    private DynamicObject settleType;
    private DynamicObject planIn;
    private DynamicObject planOut;
    private DynamicObject payBill;

    @Before
    public void storeMasterData() {
        // The store is static and shared, so without clearing it, bills from earlier tests would
        // be counted by registers(); the id counter is not reset, so no test relies on fixed ids.
        BusinessDataServiceHelper.STORE.clear();
        // Expected back as creator_id on the saved bills.
        RequestContext.get().setCurrUserId(42L);
        org = save("bos_org", "name", "总部");
        settleOrg = save("bos_org", "name", "分部");
        currency = save("bd_currency", "name", "人民币");
        settleType = save("bd_settlementtype", "name", "电汇");
        planIn = save("mscon_performplanin", "org", org, "billno", "IN-1", "srcbillentity", "mscon_contract",
            "srcbillnumber", "HT-1", "contractname", "销售合同", "srcbillid", 77L);
        planOut = save("mscon_performplanout", "org", org, "billno", "OUT-1", "srcbillentity", "mscon_contract",
            "srcbillnumber", "HT-2", "contractname", "采购合同", "srcbillid", 78L);
        // With isdiffcur true, paymentRowsAreCompletedFromThePaymentBill expects the bill's
        // currency, settle type and bill number to be copied onto the register.
        payBill = save("cas_paybill", "org", org, "billno", "FK-1", "isdiffcur", true,
            "currency", currency, "dpcurrency", currency, "settletype", settleType);
        // The saved object is the stored one, so this row, added afterwards, is found when the
        // payment bill is loaded; its id 9001 matches targetentrypk in payRow.
        DynamicObject entryRow = payBill.getDynamicObjectCollection("entry").addNew();
        entryRow.set("id", 9001L);
        entryRow.set("settleorg", settleOrg);
    }

    @Test
    public void receiptRowsThroughServiceSaveOneBillPerReceipt() {
        RecWriteBackService service = (RecWriteBackService) ServiceFactory.getService("RecRegisterService");
        Map<String, Object> result = service.performRegister(Arrays.asList(
            recRow(7001L, "100", "101"), recRow(7001L, "50", "102"), recRow(7002L, "80", "102")));

        // The whole result must be exactly {success=true}, with no further keys.
        assertEquals(Collections.singletonMap("success", true), result);
        List<DynamicObject> registers = registers();
        assertEquals(2, registers.size());
        // Generated ids do not tell which receipt a bill came from, so receipt 7001's bill is
        // picked by its two rows.
        DynamicObject twoRows = registers.stream()
            .filter(register -> register.getDynamicObjectCollection("paymententry").size() == 2).findFirst().get();
        assertSame(org, twoRows.getDynamicObject("org"));
        // A receive operation gives register type "A" with timing "receive", and the status must
        // be "C".
        assertEquals("A", twoRows.get("registertype"));
        assertEquals("receive", twoRows.get("registertiming"));
        assertSame(currency, twoRows.getDynamicObject("settlecurrency"));
        assertSame(settleType, twoRows.getDynamicObject("settletype"));
        assertEquals("C", twoRows.get("billstatus"));
        assertEquals(42L, twoRows.get("creator_id"));
        // 100 + 50 gives 150 with scale 0; BigDecimal.equals also compares scale, so a result of
        // 150.00 would fail here.
        assertEquals(new BigDecimal("150"), twoRows.get("totalamount"));
        DynamicObjectCollection entry = twoRows.getDynamicObjectCollection("paymententry");
        // Rows are numbered from 1 within each bill, and the value must be an Integer to equal the
        // boxed int.
        assertEquals(1, entry.get(0).get("seq"));
        assertEquals(2, entry.get(1).get("seq"));
        // bizType 101 marks the row as a prepayment and 102 does not.
        assertEquals(true, entry.get(0).get("isprepay"));
        assertEquals(false, entry.get(1).get("isprepay"));
        assertSame(settleOrg, entry.get(0).getDynamicObject("settleorg"));
        assertEquals("销售合同", entry.get(0).get("contname"));
        // srcbillid is the receipt's pkId, while corebillid points back at the performance plan.
        assertEquals(7001L, entry.get(0).get("srcbillid"));
        assertEquals(planIn.getPkValue(), entry.get(0).get("corebillid"));
    }

    @Test
    public void lookupByInterfaceGivesTheSameServiceAndUnknownNameThrows() {
        // Lookup by name and by interface must return the same instance.
        assertSame(ServiceFactory.getService("RecRegisterService"), ServiceFactory.getService(RecWriteBackService.class));
        try {
            // An unknown name must throw a RuntimeException whose message contains the name.
            ServiceFactory.getService("NoSuchService");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("NoSuchService"));
        }
    }

    @Test
    public void ecCallRegistersAndMergesItsResultOverSuccess() throws Exception {
        // Created directly, not from ServiceFactory, to exercise the EC entry on a fresh instance.
        RecWriteBackServiceImpl service = new RecWriteBackServiceImpl();
        CommonDtxResponse response = (CommonDtxResponse) service.execute(param(recRow(7001L, "100", "101")), null);
        assertEquals(true, response.get("success"));
        assertEquals(1, registers().size());

        Map<String, Object> mistyped = recRow(7001L, "100", "101");
        // A String where a Long pkId is read makes the call report failure; the count checked
        // further down shows no bill was saved.
        mistyped.put("pkId", "7001");
        response = (CommonDtxResponse) service.execute(param(mistyped), null);
        assertEquals(false, response.get("success"));

        // A param that is not a CommonParam still reports success but registers nothing, so the
        // count stays at 1.
        response = (CommonDtxResponse) service.execute("not a CommonParam", null);
        assertEquals(true, response.get("success"));
        assertEquals(1, registers().size());
    }

    @Test
    public void idempotencyKeyFollowsTheRequest() {
        RecWriteBackServiceImpl service = new RecWriteBackServiceImpl();
        String key = service.getIdempotentProperties(param(recRow(7001L, "100", "101")), null).getKey();
        // The key starts with the implementation's class name, is equal for equal rows, and
        // differs when only the amount changes (100 vs 101).
        assertTrue(key.startsWith(RecWriteBackServiceImpl.class.getName()));
        assertEquals(key, service.getIdempotentProperties(param(recRow(7001L, "100", "101")), null).getKey());
        assertNotEquals(key, service.getIdempotentProperties(param(recRow(7001L, "101", "101")), null).getKey());
    }

    @Test
    public void paymentRowsAreCompletedFromThePaymentBill() {
        // A pay operation with paytype 202 gives a type B bill whose row is marked as a
        // prepayment.
        Map<String, Object> result = new PerformRegisterService().payRegister(Arrays.asList(payRow("pay", "amount", "300")));

        assertEquals(true, result.get("success"));
        DynamicObject register = registers().get(0);
        assertEquals("B", register.get("registertype"));
        assertSame(currency, register.getDynamicObject("settlecurrency"));
        assertSame(settleType, register.getDynamicObject("settletype"));
        DynamicObject row = register.getDynamicObjectCollection("paymententry").get(0);
        assertEquals(new BigDecimal("300"), row.get("rcptpayramount"));
        assertSame(settleOrg, row.getDynamicObject("settleorg"));
        // The payer is the name of the payment bill's org.
        assertEquals("总部", row.get("payer"));
        assertEquals(true, row.get("isprepay"));
        assertEquals("cas_paybill", row.get("srcbillentity"));
        assertEquals("FK-1", row.get("srcbillnumber"));
        assertEquals(planOut.getPkValue(), row.get("corebillid"));
    }

    @Test
    public void refundReadsRefundAmountAndIsTypeA() {
        // A refund reads only refundamt, so this row has no amount and gives no bill.
        Map<String, Object> amountOnly = payRow("refund", "amount", "300");
        new PerformRegisterService().payRegister(Arrays.asList(amountOnly));
        assertTrue(registers().isEmpty());

        new PerformRegisterService().payRegister(Arrays.asList(payRow("refund", "refundamt", "40")));
        DynamicObject register = registers().get(0);
        assertEquals("A", register.get("registertype"));
        assertEquals(new BigDecimal("40"), register.get("totalamount"));
    }

    @Test
    public void rowsWithIsDiffCurKeepTheirOwnValues() {
        Map<String, Object> row = payRow("pay", "amount", "300");
        // A row-level isdiffcur false stops the copy from the payment bill, leaving the currency
        // and the source bill number unset.
        row.put("isdiffcur", false);
        new PerformRegisterService().payRegister(Arrays.asList(row));
        DynamicObject register = registers().get(0);
        assertNull(register.get("settlecurrency"));
        assertNull(register.getDynamicObjectCollection("paymententry").get(0).get("srcbillnumber"));
    }

    @Test
    public void blankAmountsOtherCoreBillsAndUnknownPlansGiveNoBill() {
        Map<String, Object> zero = recRow(7001L, "0", "101");
        Map<String, Object> noAmount = recRow(7002L, "1", "101");
        noAmount.remove("amount");
        Map<String, Object> otherCoreBill = recRow(7003L, "10", "101");
        otherCoreBill.put("recMainBillEntity", "mscon_contract");
        Map<String, Object> unknownPlan = recRow(7004L, "10", "101");
        unknownPlan.put("recMainBillID", 123456789L);

        Map<String, Object> result = new PerformRegisterService()
            .recRegister(Arrays.asList(zero, noAmount, otherCoreBill, unknownPlan));

        assertEquals(true, result.get("success"));
        assertTrue(registers().isEmpty());
    }

    @Test
    public void nullListGivesEmptyMapAndMistypedValueGivesFailure() {
        // A null list gives an empty map rather than a success or failure flag.
        assertTrue(new PerformRegisterService().recRegister(null).isEmpty());
        assertTrue(new PerformRegisterService().payRegister(null).isEmpty());

        Map<String, Object> mistyped = payRow("pay", "amount", "300");
        // An amount given as a String makes the payment call fail without saving anything.
        mistyped.put("amount", "300");
        assertEquals(false, new PerformRegisterService().payRegister(Arrays.asList(mistyped)).get("success"));
        assertTrue(registers().isEmpty());
    }

    private static DynamicObject save(String entityName, Object... fieldValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    private static List<DynamicObject> registers() {
        List<DynamicObject> registers = new ArrayList<>(Arrays.asList(
            BusinessDataServiceHelper.load("mscon_rcptpayregister", "id", null)));
        // The store has no order, so sorting by generated id gives the bills in save order.
        registers.sort(Comparator.comparingLong(register -> register.getLong("id")));
        return registers;
    }

    private static CommonParam param(Map<String, Object> row) {
        CommonParam param = new CommonParam();
        // The rows must go under "list", the key the EC call reads.
        param.put("list", Arrays.asList(row));
        return param;
    }

    private Map<String, Object> recRow(long recId, String amount, String bizType) {
        Map<String, Object> row = new HashMap<>();
        row.put("recMainBillEntity", "mscon_performplanin");
        row.put("recMainBillID", planIn.getPkValue());
        row.put("pkId", recId);
        row.put("amount", new BigDecimal(amount));
        row.put("operate", "receive");
        row.put("currencyId", currency.getPkValue());
        row.put("settleTypeId", settleType.getPkValue());
        row.put("settleOrgID", settleOrg.getPkValue());
        row.put("bizType", bizType);
        return row;
    }

    private Map<String, Object> payRow(String operate, String amountKey, String amount) {
        Map<String, Object> row = new HashMap<>();
        row.put("corebillentity", "mscon_performplanout");
        row.put("corebillid", planOut.getPkValue());
        row.put("targetpk", payBill.getPkValue());
        // Matches the id set by hand on the payment bill's entry row in setup.
        row.put("targetentrypk", 9001L);
        row.put("operate", operate);
        row.put(amountKey, new BigDecimal(amount));
        row.put("paytype", "202");
        return row;
    }
}
