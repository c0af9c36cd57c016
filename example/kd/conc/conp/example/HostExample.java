// The start: plays the host platform's part (master data, current user, the calls the host makes)
// against the plain stand-in in stubs/, and prints what the module gives back and saves.
package kd.conc.conp.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conp.mservice.register.RecWriteBackService;
import kd.conc.conp.mservice.register.impl.RecWriteBackServiceImpl;
import kd.conc.conp.mservice.register.business.PerformRegisterService;
import kd.conc.conp.servicehelper.ServiceFactory;

public class HostExample {

    /**
     * Formats each row's rcptpayrdate for printing; format(Object) rejects null, so every printed
     * row needs a Date there.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static void main(String[] args) throws Exception {
        // The current user becomes the creator of the registers saved below, as
        // PerformRegisterTest checks with its own user id.
        RequestContext.get().setCurrUserId(1001L);

        // 主数据
        DynamicObject org = save("bos_org", "name", "华东公司");
        // Used both as the settlement org of the receipt rows and as the settle org on the payment
        // bill's entry row.
        DynamicObject settleOrg = save("bos_org", "name", "华东公司上海分部");
        DynamicObject currency = save("bd_currency", "name", "人民币");
        DynamicObject settleType = save("bd_settlementtype", "name", "电汇");
        // Never saved, so it has no id; it is only carried as a reference on the two plans.
        DynamicObject contType = new DynamicObject(EntityMetadataCache.getDataEntityType("mscon_conttype"));
        contType.set("name", "销售合同");
        // The id the save assigns becomes recMainBillID in every receipt row.
        DynamicObject planIn = save("mscon_performplanin", "org", org, "billno", "PPIN-001", "conttype", contType,
            "contractname", "设备销售合同", "srcbillentity", "mscon_contract", "srcbillnumber", "HT-001", "srcbillid", 501L);
        DynamicObject planOut = save("mscon_performplanout", "org", org, "billno", "PPOUT-001", "conttype", contType,
            "contractname", "材料采购合同", "srcbillentity", "mscon_contract", "srcbillnumber", "HT-002", "srcbillid", 502L);
        DynamicObject payBill = save("cas_paybill", "org", org, "billno", "FK-001", "isdiffcur", false,
            "currency", currency, "dpcurrency", currency, "settletype", settleType);
        // SaveServiceHelper here keeps the saved object itself, so this row, added after the save,
        // is visible when the payment bill is loaded later.
        DynamicObject payEntryRow = payBill.getDynamicObjectCollection("entry").addNew();
        // Set by hand so payRow can pass 9001 as targetentrypk.
        payEntryRow.set("id", 9001L);
        payEntryRow.set("settleorg", settleOrg);

        // J1 微服务：收款登记，两张收款单，其中一张两行
        List<Map<String, Object>> recRows = Arrays.asList(
            recRow(planIn, settleOrg, currency, settleType, 7001L, "SK-001", 1L, "1000.00", "101"),
            recRow(planIn, settleOrg, currency, settleType, 7001L, "SK-001", 2L, "500.00", "102"),
            recRow(planIn, settleOrg, currency, settleType, 7002L, "SK-002", 1L, "800.00", "102"));
        // Looked up by service name; the cast only succeeds because the registered object
        // implements RecWriteBackService.
        RecWriteBackService service = (RecWriteBackService) ServiceFactory.getService("RecRegisterService");
        System.out.println("RecRegisterService.performRegister -> " + service.performRegister(recRows));
        // The receipt rows are grouped per receipt pkId, so two bills are expected: 7001 with two
        // rows totalling 1000.00 + 500.00 = 1500.00, and 7002 with 800.00.
        printRegisters();

        // J2 按接口类取服务
        System.out.println("getService(RecWriteBackService.class) is the same service: "
            + (ServiceFactory.getService(RecWriteBackService.class) == service));

        // J3/J4 分布式事务 EC 调用及其幂等键
        CommonParam param = new CommonParam();
        // The rows must sit under the key "list", which is where the EC call reads them.
        param.put("list", recRows);
        // The EC entry and the idempotency key are called on the implementation class.
        RecWriteBackServiceImpl ecService = (RecWriteBackServiceImpl) service;
        // The same rows give the same key each time; changing an amount changes the key.
        System.out.println("idempotency key -> " + ecService.getIdempotentProperties(param, null).getKey());
        // The stub's execute calls doExecute directly, so nothing checks the key and the same rows
        // are registered again.
        System.out.println("EC execute -> " + ecService.execute(param, null));
        // Nothing clears the store between steps, so bills from the first call are listed as well.
        printRegisters();

        // J5 付款登记：付款与退款
        List<Map<String, Object>> payRows = Arrays.asList(
            payRow(planOut, payBill, payEntryRow, "pay", "amount", "3000.00", "202"),
            payRow(planOut, payBill, payEntryRow, "refund", "refundamt", "500.00", "201"));
        // Called directly, not through ServiceFactory; the pay row gives a type B bill of 3000.00,
        // and the refund, read from refundamt, a type A bill of 500.00.
        System.out.println("payRegister -> " + new PerformRegisterService().payRegister(payRows));
        printRegisters();
    }

    /**
     * fieldValues alternate name and value; an odd count throws ArrayIndexOutOfBoundsException at
     * i + 1, and the returned object is the one passed in, now with its id.
     */
    private static DynamicObject save(String entityName, Object... fieldValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    /**
     * The keys must match the names the receipt service reads exactly.
     */
    private static Map<String, Object> recRow(DynamicObject plan, DynamicObject settleOrg, DynamicObject currency,
                                              DynamicObject settleType, long recId, String recNo, long entrySeq,
                                              String amount, String bizType) {
        Map<String, Object> row = new HashMap<>();
        row.put("recMainBillEntity", "mscon_performplanin");
        row.put("recMainBillID", plan.getPkValue());
        row.put("recMainBillNo", plan.getString("billno"));
        row.put("entityNumber", "cas_recbill");
        row.put("pkId", recId);
        row.put("recBillNo", recNo);
        // Gives each entry a distinct id while entrySeq stays below 10, e.g. 7001 * 10 + 2 =
        // 70012.
        row.put("entryPkId", recId * 10 + entrySeq);
        row.put("entrySeq", entrySeq);
        row.put("amount", new BigDecimal(amount));
        row.put("operate", "receive");
        row.put("currencyId", currency.getPkValue());
        row.put("settleTypeId", settleType.getPkValue());
        row.put("settleOrgID", settleOrg.getPkValue());
        row.put("bizType", bizType);
        row.put("payeeDate", new Date());
        return row;
    }

    /**
     * amountKey lets the caller choose "amount" for a payment or "refundamt" for a refund; a
     * refund that only has "amount" gives no bill.
     */
    private static Map<String, Object> payRow(DynamicObject plan, DynamicObject payBill, DynamicObject payEntryRow,
                                              String operate, String amountKey, String amount, String payType) {
        Map<String, Object> row = new HashMap<>();
        row.put("corebillentity", "mscon_performplanout");
        row.put("corebillid", plan.getPkValue());
        row.put("corebillnumber", plan.getString("billno"));
        row.put("targetpk", payBill.getPkValue());
        row.put("targetentrypk", payEntryRow.getPkValue());
        row.put("operate", operate);
        row.put(amountKey, new BigDecimal(amount));
        row.put("paytype", payType);
        row.put("paydate", new Date());
        return row;
    }

    private static void printRegisters() {
        // A null filter array returns every stored register.
        DynamicObject[] registers = BusinessDataServiceHelper.load("mscon_rcptpayregister", "id", null);
        // The store is a hash map with no order, so sorting by the generated ids lists bills in
        // save order.
        Arrays.sort(registers, Comparator.comparingLong(register -> register.getLong("id")));
        System.out.println("mscon_rcptpayregister now stored: " + registers.length);
        for (DynamicObject register : registers) {
            System.out.printf("  #%d org=%s type=%s timing=%s currency=%s settletype=%s status=%s total=%s%n",
                register.getLong("id"), name(register, "org"), register.get("registertype"),
                register.get("registertiming"), name(register, "settlecurrency"), name(register, "settletype"),
                register.get("billstatus"), register.get("totalamount"));
            // A register without rows prints no row lines, since the collection is created empty
            // when absent.
            for (DynamicObject row : register.getDynamicObjectCollection("paymententry")) {
                System.out.printf("    seq=%s date=%s amount=%s settleorg=%s payer=%s prepay=%s src=%s %s/%s core=%s %s/%s%n",
                    row.get("seq"), DAY.format(row.get("rcptpayrdate")), row.get("rcptpayramount"),
                    name(row, "settleorg"), row.get("payer"), row.get("isprepay"),
                    row.get("srcbillentity"), row.get("srcbillnumber"), row.get("srcbillid"),
                    row.get("corebillentity"), row.get("corebillnumber"), row.get("corebillid"));
            }
        }
    }

    /**
     * Reference fields can be unset, e.g. settlecurrency stays null when a payment row has
     * isdiffcur false, so null is printed instead of failing.
     */
    private static String name(DynamicObject object, String field) {
        DynamicObject value = object.getDynamicObject(field);
        return value == null ? null : value.getString("name");
    }
}
