/*
 * Support for receipt/payment register bills: the header total is summed from the entry rows, and
 * all bills are saved in one call, with their keys handed back.
 */
package kd.conc.conp.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收付款登记单帮助类
 */
public class RcptPayRegisterHelper {

    /**
     * 算单头登记金额：分录登记金额之和
     */
    public static void calcTotalAmount(DynamicObject register) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : register.getDynamicObjectCollection("paymententry")) {
            // Rows without an amount are skipped, so a bill with no rows, or only empty ones, gets
            // a total of ZERO rather than null.
            BigDecimal amount = (BigDecimal) row.get("rcptpayramount");
            if (amount != null) {
                total = total.add(amount);
            }
        }
        register.set("totalamount", total);
    }

    /**
     * 保存登记单，由平台反写履约计划
     *
     * @return 登记单主键
     */
    public static List<Object> invokeWriteBack(List<DynamicObject> registers) {
        List<Object> pkIds = new ArrayList<>(registers.size());
        // All bills go through one save call, and the keys follow the order of the saved array
        // that comes back.
        for (DynamicObject register : SaveServiceHelper.save(registers.toArray(new DynamicObject[0]))) {
            pkIds.add(register.getPkValue());
        }
        return pkIds;
    }
}
