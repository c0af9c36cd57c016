/*
 * Builds contract register documents (entity "mscon_rcptpayregister") from lists of payment or
 * receipt parameter maps, then passes them to RcptPayRegisterHelper.invokeWriteBack. A public
 * entry point sets isPay, and a handle method groups the maps first by perform plan id and then by
 * payment or receipt bill id. groupMap splits the perform plan ids into chunks of 100, and for
 * each chunk a build method loads the perform plans and creates one register per bill group, with
 * one entry row per map. The isPay flag, the response map and the org, currency and settlement
 * type caches are instance fields shared by every step, so isPay must be set before grouping and
 * building begin. On the payment side, completeParams first writes values from the loaded payment
 * bills into the caller's maps.
 */
package kd.conc.conp.mservice.register.business;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.common.utils.BigDecimalUtil;
import kd.conc.conbs.common.utils.CommonUtils;
import kd.conc.conp.business.helper.RcptPayRegisterHelper;

/**
 * 履约单登记反写业务处理类
 */
public class PerformRegisterService {

    private static final Log log = LogFactory.getLog(PerformRegisterService.class);

    // 所属单位：org
    private static final String PARAM_KEY_ORG_ID = "org";

    // 登记日期：paydate - payeeDate
    private static final String PARAM_KEY_PAY_DATE = "paydate";
    private static final String PARAM_KEY_RECEIVE_DATE = "payeeDate";
    // 登记币别：currencypk - currencyId
    private static final String PARAM_KEY_CURRENCY_ID = "currencypk";
    // 登记金额：
    private static final String PARAM_KEY_AMOUNT = "amount";        // 付款/取消付款/收款
    private static final String PARAM_KEY_REFUND_AMT = "refundamt"; // 其余付款侧操作，如退款/重开

    private static final String PARAM_KEY_OPERATE = "operate";
    // 是否为多币别单据
    private static final String PARAM_KEY_IS_DIFF_CURR = "isdiffcur";
    // 本位币
    private static final String PARAM_KEY_CURRENCY = "currencypk";
    // 比对币
    private static final String PARAM_KEY_DF_CURRENCY = "dpcurrency";
    // 单据结算类型
    private static final String PARAM_KEY_SETTLE_TYPE = "settletype";
    // 登记关联单号
    private static final String PARAM_KEY_PAY_ENTITY = "targetentity";
    private static final String PARAM_KEY_PAY_NO = "targetbillno";
    // 所属单位
    private static final String PARAM_KEY_PAY_ORG = "org";
    // 开户单位
    private static final String PARAM_KEY_SETTLE_ORG = "openorg";
    // 付款退款单实体
    private static final String PAY_ENTITY = "cas_paybill";

    // 响应结果
    private final Map<String, Object> response = new HashMap<>(8);

    // 缓存组织
    private final Map<Long, DynamicObject> orgCache = new HashMap<>(16);

    // 缓存币别
    private final Map<Long, DynamicObject> currencyCache = new HashMap<>(16);

    // 缓存结算方式
    private final Map<Long, DynamicObject> settleTypeCache = new HashMap<>(16);

    // 当前日期
    private final Date today = Date.from(LocalDate.now().atStartOfDay()
        .atZone(ZoneId.systemDefault()).toInstant());

    // 缓存登记单实体类型
    private MainEntityType registerDataEntityType;

    /**
     * Set at the start of each do*Register call and read by getSettleTypeId, getRegisterCurrencyId
     * and queryPerformInfo, so it decides which parameter keys are read and which perform plan
     * entity is loaded; it defaults to the payment side.
     */
    private boolean isPay = true;

    /**
     * 生成付款登记单并反写收付款协同管理实体
     */
    public Map<String, Object> payRegister(List<Map<String, Object>> params) {
        // Logs the entire parameter list, including every map, at info level.
        log.info("付款反写登记单入参：" + params);

        // A null list returns the shared response unchanged; on a fresh instance that map is empty
        // and has no "success" entry.
        if (params == null) {
            return response;
        }

        // Any exception thrown while grouping, building or writing back ends here and sets
        // "success" to false. Chunks passed to invokeWriteBack before the failure were already
        // handed over, so the false result can follow partial work.
        try {
            doPayRegister(params);
            return response;
        } catch (Exception e) {
            // 异常捕获
            log.info("付款反写登记单，执行异常", e);
            response.put("success", false);
            return response;
        }
    }

    /**
     * 生成收款登记单并反写收付款协同管理实体
     */
    public Map<String, Object> recRegister(List<Map<String, Object>> params) {
        // Receipt counterpart of payRegister: it returns the same response field, and null or
        // failure are handled the same way.
        log.info("收款反写登记单入参：" + params);

        if (params == null) {
            return response;
        }

        try {
            doRecRegister(params);
            return response;
        } catch (Exception e) {
            // 异常捕获
            log.info("收款反写登记单，执行异常", e);
            response.put("success", false);
            return response;
        }
    }

    /**
     * 生成收款登记单并反写收付款协同
     *
     * @param params 前端传的参数，包含登记上来的明细信息
     */
    private void doRecRegister(List<Map<String, Object>> params) {
        // 是收款，不是付款，改成false
        isPay = false;
        // Collects the ids returned by each write-back call; they are used only for the count
        // logged at the end.
        List<Object> registerIds = new ArrayList<>(10);

        // 整理前端参数：key -> 主实体ID，也就是履约单ID
        Map<Long, Map<Long, List<Map<String, Object>>>> performIdRecIdParamMap = handleRecParams(params);

        // handleRecParams always returns a map and never null, so size() can be called before the
        // null check below.
        log.info("PayWriteBackServiceImpl#doRecRegister 构建登记单参数计数：" + performIdRecIdParamMap.size());

        // 分组
        if (performIdRecIdParamMap == null || performIdRecIdParamMap.isEmpty()) {
            // When no parameter survived filtering, the method returns without putting "success",
            // so the caller sees whatever the response held before.
            return;
        }

        // 按 (performIdRecIdParamMap 的size()) 100个一组
        List<Map<Long, Map<Long, List<Map<String, Object>>>>> partition = groupMap(performIdRecIdParamMap, 100);

        // Each chunk holds at most 100 perform plan ids, with all of their bill groups. For
        // example, 250 perform ids give chunks of 100, 100 and 50, each costing one perform plan
        // query and one write-back call.
        for (Map<Long, Map<Long, List<Map<String, Object>>>> performIdRecIdParam : partition) {
            // 组装登记单
            List<DynamicObject> registerEntities = buildRecRegisterEntities(performIdRecIdParam);
            // 生成登记单
            if (registerEntities.isEmpty()) {
                // A chunk builds nothing when none of its perform plans could be loaded, or when
                // every group was empty; it is skipped without calling the helper.
                continue;
            }

            // Registers are handed over per chunk, and the returned primary keys are only counted.
            List<Object> savePKIds = RcptPayRegisterHelper.invokeWriteBack(registerEntities);
            registerIds.addAll(savePKIds);
        }
        // "success" is set to true only after every chunk has been written back without an
        // exception.
        log.info("PayWriteBackServiceImpl#doRecRegister 生成收付款记录数量：" + registerIds.size());

        // 返回响应消息
        response.put("success", Boolean.TRUE);
    }

    /**
     * 生成付款登记单并反写收付款协同
     *
     * @param params 前端传的参数，包含登记上来的明细信息
     */
    private void doPayRegister(List<Map<String, Object>> params) {
        // 是付款
        isPay = true;
        // Same flow as doRecRegister, but with isPay true, so payment keys and the
        // "mscon_performplanout" perform plans are used.
        List<Object> registerIds = new ArrayList<>(10);

        // 整理前端参数：key -> 主实体ID，也就是履约单ID
        Map<Long, Map<Long, List<Map<String, Object>>>> performIdPayIdParamMap = handlePayParams(params);

        // 无数据的情况下，不在执行逻辑
        if (performIdPayIdParamMap.isEmpty()) {
            // handlePayParams never returns null, so this emptiness check alone ends the run;
            // "success" is not set in that case.
            return;
        }

        // 分组
        if (performIdPayIdParamMap == null || performIdPayIdParamMap.isEmpty()) {
            // Repeats the check above; with a non-null map this branch is reached only when the
            // map is non-empty, so it never returns.
            return;
        }
        // 按 (performIdPayIdParamMap 的size()) 100个一组
        List<Map<Long, Map<Long, List<Map<String, Object>>>>> partition = groupMap(performIdPayIdParamMap, 100);

        // Chunks of up to 100 perform plan ids, as on the receipt side; a payment bill group
        // always stays inside its perform plan's chunk.
        for (Map<Long, Map<Long, List<Map<String, Object>>>> performIdPayIdParam : partition) {
            // 组装登记单
            List<DynamicObject> registerEntities = buildPayRegisterEntities(performIdPayIdParam);
            // 生成登记单
            if (registerEntities.isEmpty()) {
                continue;
            }

            // The payment registers for this chunk are written back together, and their returned
            // ids are only counted.
            List<Object> savePKIds = RcptPayRegisterHelper.invokeWriteBack(registerEntities);

            registerIds.addAll(savePKIds);

        }

        // Logs the total number of ids returned across all chunks.
        log.info("PayWriteBackServiceImpl#doPayRegister 生成收付款记录数量：" + registerIds.size());
        // 返回响应消息
        response.put("success", Boolean.TRUE);
    }


    /**
     * 构建收款登记单实体
     *
     * @param performIdRecIdParamMap 前端传的参数，包含登记上来的明细信息
     * @return List<DynamicObject> 收款登记单实体集合
     */
    private List<DynamicObject> buildRecRegisterEntities(Map<Long, Map<Long, List<Map<String, Object>>>> performIdRecIdParamMap) {
        // The capacity is sized by the number of perform plans, but one register is made per bill
        // group, so the list can grow past it.
        List<DynamicObject> newRegisterEntities = new ArrayList<>(performIdRecIdParamMap.size());

        // 收款单履约单ID为空返回空的集合
        if (performIdRecIdParamMap.isEmpty()) {
            // groupMap never yields empty sub-maps for a positive group size, so this guard only
            // covers direct calls with an empty map.
            return newRegisterEntities;
        }

        // 查询履约单信息
        DynamicObject[] performInfo = queryPerformInfo(performIdRecIdParamMap.keySet());

        // If the load returns nothing, no registers are built for this chunk, and the caller then
        // skips the write-back.
        if (performInfo == null || performInfo.length == 0) {
            // 参数无可传递数据
            log.info("PayWriteBackServiceImpl#buildRecRegisterEntities 履约单查询失败");
            return newRegisterEntities;
        }
        // 检查查询出来的履约单数量是否与入参一致
        if (performInfo.length != performIdRecIdParamMap.size()) {
            // A count mismatch is only logged. Because the loop below walks the loaded plans,
            // parameter groups for ids that were not found are silently dropped.
            log.info("PayWriteBackServiceImpl#buildRecRegisterEntities 部分履约单不存在");

        }

        // 根据查询出来的履约单构建登记单
        for (DynamicObject performEntity : performInfo) {
            // The primitive id is autoboxed to Long for the lookup, matching the Long keys built
            // by handleRecParams.
            long performId = performEntity.getLong("id");

            // Defensive: every loaded id came from this map's key set, so a miss means the query
            // returned an id that was not asked for.
            Map<Long, List<Map<String, Object>>> recIdParamMap = performIdRecIdParamMap.get(performId);
            if (recIdParamMap == null) {
                continue;
            }

            // One register per receipt bill id under this perform plan. The iteration order of the
            // HashMap values is unspecified, so register order is not tied to input order.
            for (List<Map<String, Object>> paramGroup : recIdParamMap.values()) {
                if ((paramGroup == null) || paramGroup.isEmpty()) {
                    continue;
                }
                // Starts with status "A" from genDefaultEntity; the header block below overwrites
                // it with "C" before the entry rows are filled.
                DynamicObject newRegisterEntity = genDefaultEntity();

                // Operate, currency and settlement type for the header are read from the first map
                // of the group only; differing values in later maps affect only their own rows.
                String operate = getOperate(paramGroup.get(0));

                // 设置组织
                newRegisterEntity.set("org", performEntity.getDynamicObject("org"));

                // 设置登记时机
                newRegisterEntity.set("registertiming", operate);

                // 设置登记类型
                newRegisterEntity.set("registertype", getRegisterTypeByOperate(operate));

                // 设置登记单日期
                newRegisterEntity.set("registerdate", today);

                // 设置登记币别
                newRegisterEntity.set("settlecurrency", getCurrencyFromCache(getRegisterCurrencyId(paramGroup.get(0))));

                // 设置结算方式
                newRegisterEntity.set("settletype", getSettleTypeFromCache(getSettleTypeId(paramGroup.get(0))));

                // 设置状态
                newRegisterEntity.set("billstatus", "C");

                // 设置登记单分录
                updateRecRegisterEntry(newRegisterEntity, performEntity, paramGroup);

                // 算单头登记金额
                RcptPayRegisterHelper.calcTotalAmount(newRegisterEntity);

                // calcTotalAmount runs after the entry rows exist, so the header total is derived
                // from the rows just written.
                newRegisterEntities.add(newRegisterEntity);
            }
        }
        return newRegisterEntities;
    }

    /**
     * 构建付款登记单实体
     *
     * @param performIdPayIdParamMap 前端传的参数，包含登记上来的明细信息
     * @return List<DynamicObject> 付款登记单实体集合
     */
    private List<DynamicObject> buildPayRegisterEntities(Map<Long, Map<Long, List<Map<String, Object>>>> performIdPayIdParamMap) {
        // Payment counterpart of buildRecRegisterEntities; the capacity is again per perform plan,
        // not per register.
        List<DynamicObject> newRegisterEntities = new ArrayList<>(performIdPayIdParamMap.size());

        // 付款单履约单ID为空返回空的集合
        if (performIdPayIdParamMap.isEmpty()) {
            return newRegisterEntities;
        }

        // 查询履约单信息
        DynamicObject[] performInfo = queryPerformInfo(performIdPayIdParamMap.keySet());

        // An empty or null load ends the chunk with no registers.
        if (performInfo == null || performInfo.length == 0) {
            // 参数无可传递数据
            log.info("PayWriteBackServiceImpl#buildPayRegisterEntities 履约单查询失败");
            return newRegisterEntities;
        }
        // 检查查询出来的履约单数量是否与入参一致
        if (performInfo.length != performIdPayIdParamMap.size()) {
            // Only logged; payment groups whose perform plan was not loaded produce no register.
            log.info("PayWriteBackServiceImpl#buildPayRegisterEntities 部分履约单不存在");

        }

        // 根据查询出来的履约单构建登记单
        for (DynamicObject performEntity : performInfo) {
            // Looked up as a Long key, which matches the keys created in handlePayParams from
            // getPayPerformEntityId.
            long performId = performEntity.getLong("id");

            Map<Long, List<Map<String, Object>>> payIdParamMap = performIdPayIdParamMap.get(performId);
            if (payIdParamMap == null) {
                continue;
            }

            // One register per payment bill id (the "targetpk" value) under this perform plan.
            for (List<Map<String, Object>> paramGroup : payIdParamMap.values()) {
                if ((paramGroup == null) || paramGroup.isEmpty()) {
                    continue;
                }
                // The default entity gets its creator and creation type here; the builder then
                // overrides the status.
                DynamicObject newRegisterEntity = genDefaultEntity();

                // The operate of the first map drives both registertiming and registertype; for
                // example "refund" gives type "A" and "pay" gives type "B".
                String operate = getOperate(paramGroup.get(0));

                // 设置组织
                newRegisterEntity.set("org", performEntity.getDynamicObject("org"));

                // 设置登记时机
                newRegisterEntity.set("registertiming", operate);

                // 设置登记类型
                newRegisterEntity.set("registertype", getRegisterTypeByOperate(operate));

                // 设置登记单日期
                newRegisterEntity.set("registerdate", today);

                // 设置登记币别
                newRegisterEntity.set("settlecurrency", getCurrencyFromCache(getRegisterCurrencyId(paramGroup.get(0))));

                // 设置结算方式
                newRegisterEntity.set("settletype", getSettleTypeFromCache(getSettleTypeId(paramGroup.get(0))));

                // 设置状态
                newRegisterEntity.set("billstatus", "C");

                // 设置登记单分录
                updatePayRegisterEntry(newRegisterEntity, performEntity, paramGroup);

                // 算单头登记金额
                RcptPayRegisterHelper.calcTotalAmount(newRegisterEntity);

                // Added only after calcTotalAmount has filled the header amount from the rows.
                newRegisterEntities.add(newRegisterEntity);
            }
        }
        return newRegisterEntities;
    }


    /**
     * 根据结算方式 ID 从缓存中获取对应的标准结算对象，如果缓存中不存在，则进行查询并缓存。
     *
     * @param settleTypeId 结算方式 ID，用于在缓存中查找对应的标准结算对象。
     * @return 对应的标准结算对象，如果缓存中没有对应的对象，将返回通过查询方式获取的新对象。
     */
    private DynamicObject getSettleTypeFromCache(Long settleTypeId) {

        // A null id gives a null reference value and is not cached.
        if (settleTypeId == null) {
            return null;
        }

        // HashMap.computeIfAbsent stores nothing when the loader returns null, so an id that fails
        // to load is queried again on every later call.
        return settleTypeCache.computeIfAbsent(settleTypeId, this::querySettleType);

    }

    /**
     * 根据币别 ID 从缓存中获取对应的币别对象，如果缓存中不存在，则进行查询并缓存。
     *
     * @param currencyId 币别 ID，用于在缓存中查找对应的币别对象。
     * @return 对应的币别对象，如果缓存中没有对应的对象，将返回通过查询方式获取的新币别对象。
     */
    private DynamicObject getCurrencyFromCache(Long currencyId) {

        // Currencies already put into the cache by completeParams are returned here without a
        // query.
        if (currencyId == null) {
            return null;
        }

        // On a miss, queryCurrencyEntity loads the currency and the result is cached for later
        // groups in the same instance.
        return currencyCache.computeIfAbsent(currencyId, this::queryCurrencyEntity);

    }

    /**
     * 根据组织 ID 从缓存中获取对应的组织对象，如果缓存中不存在，则进行查询并缓存。
     *
     * @param orgId 组织 ID，用于在缓存中查找对应的组织对象。
     * @return 对应的组织对象，如果缓存中没有对应的对象，将返回通过查询方式获取的新组织对象。
     */
    private DynamicObject getOrgFromCache(Long orgId) {

        // Orgs are cached both as the row's settlement org and as the payer org, so one id loaded
        // once serves both uses.
        if (orgId == null) {
            return null;
        }

        // Entries put by completeParams for the payment bill's org and entry settle orgs are found
        // here first.
        return orgCache.computeIfAbsent(orgId, this::queryOrgEntity);

    }

    private DynamicObject queryOrgEntity(Long orgId) {
        // Loads the org by primary key from the platform's "bos_org" data through the cache-aware
        // single loader.
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");

    }

    private DynamicObject queryCurrencyEntity(Long currencyId) {
        // Loads from "bd_currency" by primary key.
        return BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");

    }

    private DynamicObject querySettleType(Long settleTypeId) {
        // Loads from "bd_settlementtype" by primary key.
        return BusinessDataServiceHelper.loadSingleFromCache(settleTypeId, "bd_settlementtype");

    }

    /**
     * 获取付款组织
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 付款组织ID
     */
    private Long getPayOrgId(Map<String, Object> param) {
        // On the payment side completeParams replaces "org" with the payment bill's org id, so the
        // payer name comes from that bill whenever it was found.
        return getLongValue(param, PARAM_KEY_ORG_ID);
    }

    /**
     * 获取收款开户单位
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 结算单位ID
     */
    private Long getRecSettleOrgId(Map<String, Object> param) {
        // Receipt maps carry the settlement org under their own key, "settleOrgID", and are not
        // completed from any bill.
        return getLongValue(param, "settleOrgID");
    }

    /**
     * 获取付款开户单位
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 结算单位ID
     */
    private Long getPaySettleOrgId(Map<String, Object> param) {
        // "openorg" is written by completeParams from the payment bill entry row whose id matches
        // "targetentrypk"; it stays absent when no row matches.
        return getLongValue(param, PARAM_KEY_SETTLE_ORG);
    }

    /**
     * 付款登记金额，并且需确认当前金额是否为空
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 付款登记金额
     */
    private BigDecimal getPayAmount(Map<String, Object> param) {
        // Only "pay" and "cancelPay" read "amount"; every other operate, including a missing one,
        // reads "refundamt". For example, an operate of "renote" with amount 100 and refundamt 40
        // registers 40.
        String operate = getOperate(param);
        if ("pay".equals(operate) || "cancelPay".equals(operate)) {
            // The value must already be a BigDecimal; any other type throws ClassCastException,
            // which the public entry point turns into success=false.
            return (BigDecimal) param.get(PARAM_KEY_AMOUNT);
        }

        return (BigDecimal) param.get(PARAM_KEY_REFUND_AMT);
    }

    /**
     * 获取付款日期
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 付款日期
     */
    private Date getPayDate(Map<String, Object> param) {
        // A missing payment date falls back to the instance's today, which is midnight at the
        // start of the current day in the system time zone.
        Date date = (Date) param.get(PARAM_KEY_PAY_DATE);
        return date == null ? today : date;
    }

    /**
     * 获取收款日期
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 收款日期
     */
    private Date getRecDate(Map<String, Object> param) {
        // Receipt dates come from "payeeDate", with the same fallback to today.
        Date date = (Date) param.get(PARAM_KEY_RECEIVE_DATE);
        return date == null ? today : date;
    }

    /**
     * 获取付款结算类型ID
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 结算类型ID
     */
    private Long getSettleTypeId(Map<String, Object> param) {
        // Payment maps hold the id under "settletype", which completeParams may have filled from
        // the bill; receipt maps use "settleTypeId".
        if (isPay) {
            return getLongValue(param, PARAM_KEY_SETTLE_TYPE);
        }

        return getLongValue(param, "settleTypeId");
    }

    /**
     * 获取登记币别ID
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 登记币别ID
     */
    private Long getRegisterCurrencyId(Map<String, Object> param) {
        // 如果isPay为true，直接获取付款币别
        if (isPay) {
            // "currencypk" is the same key completeParams writes the payment bill currency to, so
            // a completed bill's currency wins over any value the caller passed.
            return getLongValue(param, PARAM_KEY_CURRENCY_ID);
        }

        // 如果isPay为false，直接获取收款币别
        return getLongValue(param, "currencyId");
    }

    /**
     * 判断是否为多币别
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 是否为多币别
     */
    private boolean isDiffCurrency(Map<String, Object> param) {

        // 是否为多币别
        Object diffCur = param.get(PARAM_KEY_IS_DIFF_CURR);
        // Only an actual Boolean counts; a string such as "true", a number or a missing value all
        // give false.
        if (diffCur instanceof Boolean) {
            return (Boolean) diffCur;
        }

        return false;
    }

    /**
     * 根据反写登记操作判断登记单类型
     * 退款 ，取消退款 ，重开 ，取消重开 ，收款相关操作及其取消 -> A
     * 其余操作（如付款 ，取消付款） -> B
     *
     * @param operate 登记操作：付款 ，退款 ，重开 ，取消付款 ，取消退款 ，取消重开
     * @return 登记类型：付款 ， 退款
     */
    private String getRegisterTypeByOperate(String operate) {
        // The listed refund, renote and receipt operates, and their cancels, give "A"; everything
        // else, including "pay", "cancelPay", an unknown operate or null, gives "B".
        if ("refund".equals(operate)
            || "renote".equals(operate)
            || "cancelRefund".equals(operate)
            || "cancelRenote".equals(operate)
            || "receivingrec".equals(operate)
            || "cancelrec".equals(operate)
            || "receive".equals(operate)
            || "cancelreceive".equals(operate)) {
            return "A";
        }
        return "B";
    }

    /**
     * 获取反写登记操作
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 登记操作：付款 ，退款 ，重开 ，取消付款 ，取消退款 ，取消重开
     */
    private String getOperate(Map<String, Object> param) {
        // Returns null when the key is missing; getRegisterTypeByOperate then yields "B", and
        // getPayAmount reads "refundamt".
        return (String) param.get(PARAM_KEY_OPERATE);
    }

    /**
     * 新增/更新收款登记分录
     *
     * @param registerEntity 登记单实体对象
     * @param performEntity  履约单实体对象
     * @param paramGroup     前端传的参数，包含登记上来的明细信息
     */
    private void updateRecRegisterEntry(DynamicObject registerEntity, DynamicObject performEntity, List<Map<String, Object>> paramGroup) {
        // 公共字段从协同管理取值
        String contractEntity = performEntity.getString("srcbillentity");
        // Contract fields come from the perform plan and are copied onto every row of this
        // register.
        String contractNumber = performEntity.getString("srcbillnumber");
        DynamicObject conType = performEntity.getDynamicObject("conttype");
        // The contract name is dropped (set to null) when the perform plan has no source bill
        // entity.
        String contractName = StringUtils.isEmpty(contractEntity) ? null : performEntity.getString("contractname");
        long contractId = performEntity.getLong("srcbillid");
        DynamicObjectCollection entry = registerEntity.getDynamicObjectCollection("paymententry");
        // The entity is new, but clearing first guarantees that the rows match the group exactly,
        // with one row per map.
        entry.clear();
        // Sequence numbers start at 1 for each register, following the order of the maps in the
        // group.
        int seq = 1;
        // 更新分录
        for (Map<String, Object> param : paramGroup) {
            DynamicObject row = entry.addNew();
            row.set("seq", seq++);
            row.set("rcptpayrdate", getRecDate(param));
            row.set("rcptpayramount", getRecAmount(param));
            // The settlement org is resolved through the org cache. The next line marks the row as
            // prepayment only when "bizType" is exactly "101"; null or any other value gives
            // false.
            row.set("settleorg", getOrgFromCache(getRecSettleOrgId(param)));
            // 收款类型取预收
            row.set("isprepay", "101".equals(getRecType(param)));
            row.set("contentity_id", contractEntity);
            row.set("contid", contractId);
            row.set("contno", contractNumber);
            row.set("contname", contractName);
            row.set("conttype", conType);

            // 关联单据从登记查询点击过来的入参取值
            row.set("srcbillentity", getRecEntityNumber(param));
            // The source bill fields describe the receipt bill that grouped this row: entity from
            // "entityNumber", number from "recBillNo", id from "pkId", and entry from "entryPkId"
            // and "entrySeq".
            row.set("srcbillnumber", getRecBillNo(param));
            row.set("srcbillid", getRecEntityId(param));
            row.set("srcbillentryid", getRecEntryId(param));
            row.set("srcbillentryseq", getRecEntrySeq(param));

            // 核心引单，取前端传过来的
            row.set("corebillentity", getRecCoreBillEntity(param));
            // Core bill values come from the "recMainBill*" keys, the same keys that identified
            // the perform plan during grouping.
            row.set("corebillnumber", getRecCoreBillNumber(param));
            row.set("corebillid", getRecCoreBillId(param));
            row.set("corebillentryid", getRecCoreBillEntryId(param));
            row.set("corebillentryseq", getRecCoreBillEntrySeq(param));

        }

    }

    /**
     * 新增/更新付款登记分录
     *
     * @param registerEntity 登记单实体对象
     * @param performEntity  履约单实体对象
     * @param paramGroup     前端传的参数，包含登记上来的明细信息
     */
    private void updatePayRegisterEntry(DynamicObject registerEntity, DynamicObject performEntity, List<Map<String, Object>> paramGroup) {
        // 公共字段从协同管理取值
        String contractEntity = performEntity.getString("srcbillentity");
        // The same perform plan fields are copied onto every payment row as well.
        String contractNumber = performEntity.getString("srcbillnumber");
        DynamicObject conType = performEntity.getDynamicObject("conttype");
        // The contract name is null when srcbillentity is empty, as on the receipt side.
        String contractName = StringUtils.isEmpty(contractEntity) ? null : performEntity.getString("contractname");
        long contractId = performEntity.getLong("srcbillid");
        DynamicObjectCollection entry = registerEntity.getDynamicObjectCollection("paymententry");
        // Clears then refills, so the row count always equals the group size.
        entry.clear();
        int seq = 1;
        // 更新分录
        for (Map<String, Object> param : paramGroup) {
            DynamicObject row = entry.addNew();
            row.set("seq", seq++);
            row.set("rcptpayrdate", getPayDate(param));
            row.set("rcptpayramount", getPayAmount(param));
            // The settlement org comes from "openorg". The following line marks the row as
            // prepayment only when "paytype" is exactly "202".
            row.set("settleorg", getOrgFromCache(getPaySettleOrgId(param)));
            // 付款类型取预付
            row.set("isprepay", "202".equals(getPayType(param)));
            DynamicObject payOrg = getOrgFromCache(getPayOrgId(param));
            // The payer is stored as the org's name text, not as a reference; it is null when
            // "org" is absent or fails to load.
            row.set("payer", payOrg == null ? null : payOrg.getString("name"));
            row.set("contentity_id", contractEntity);
            row.set("contid", contractId);
            row.set("contno", contractNumber);
            row.set("contname", contractName);
            row.set("conttype", conType);

            // 关联单据从登记查询点击过来的入参取值
            row.set("srcbillentity", getPayEntityNumber(param));
            // The source entity and number come from the keys completeParams writes
            // ("targetentity" set to the payment bill entity, and "targetbillno"); the id is
            // "targetpk" and the entry id is "targetentrypk".
            row.set("srcbillnumber", getPayBillNo(param));
            row.set("srcbillid", getPayEntityId(param));
            row.set("srcbillentryid", getPayEntryId(param));

            // 核心引单，取前端传过来的
            row.set("corebillentity", getPayCoreBillEntity(param));
            // Core bill values come from the "corebill*" keys; "corebillentity" and "corebillid"
            // also identified the perform plan during grouping.
            row.set("corebillnumber", getPayCoreBillNumber(param));
            row.set("corebillid", getPayCoreBillId(param));
            row.set("corebillentryid", getPayCoreBillEntryId(param));
            row.set("corebillentryseq", getPayCoreBillEntrySeq(param));
        }

    }

    /**
     * 获取付款类型
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 付款类型
     */
    private String getPayType(Map<String, Object> param) {
        // Compared against "202" to set the prepayment flag on payment rows.
        return (String) param.get("paytype");
    }

    /**
     * 获取收款类型
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 收款类型
     */
    private String getRecType(Map<String, Object> param) {
        // Compared against "101" to set the prepayment flag on receipt rows.
        return (String) param.get("bizType");
    }


    /**
     * 从给定的参数中获取指定的长整型值。
     *
     * @param param 包含参数的 Map 对象。
     * @param key   参数的键。
     * @return 参数对应的长整型值。
     */
    private Long getLongValue(Map<String, Object> param, String key) {
        // Integers are widened, so an Integer 5 becomes 5L. A Long or null is returned as is, and
        // any other type, such as a String, throws ClassCastException.
        Object value = param.get(key);
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else {
            return (Long) value;
        }
    }

    /**
     * 获取核心引单行号
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 核心引单行号
     */
    private Long getRecCoreBillEntrySeq(Map<String, Object> param) {
        // Receipt core bill keys use the "recMainBill" prefix.
        return getLongValue(param, "recMainBillEntrySeq");
    }

    /**
     * 获取付款核心引单行号
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 核心引单行号
     */
    private Long getPayCoreBillEntrySeq(Map<String, Object> param) {
        // Payment core bill keys are the lower-case "corebill*" names.
        return getLongValue(param, "corebillentryseq");
    }

    /**
     * 获取核心引单行ID
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 核心引单行ID
     */
    private Long getRecCoreBillEntryId(Map<String, Object> param) {
        return getLongValue(param, "recMainBillEntryID");
    }

    /**
     * 获取付款核心引单行ID
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 核心引单行ID
     */
    private Long getPayCoreBillEntryId(Map<String, Object> param) {
        return getLongValue(param, "corebillentryid");
    }

    /**
     * 获取核心引单主表ID
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 核心引单主表ID
     */
    private Long getRecCoreBillId(Map<String, Object> param) {
        // The same key is read by getRecPerformEntityId, so for grouped rows the core bill id
        // equals the perform plan id.
        return getLongValue(param, "recMainBillID");
    }

    /**
     * 获取付款核心引单主表ID
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 核心引单主表ID
     */
    private Long getPayCoreBillId(Map<String, Object> param) {
        // Also read by getPayPerformEntityId, so grouped payment rows carry the perform plan id as
        // their core bill id.
        return getLongValue(param, "corebillid");
    }

    /**
     * 获取核心引单主表单据编号
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 核心引单主表单据编号
     */
    private String getRecCoreBillNumber(Map<String, Object> param) {
        return (String) param.get("recMainBillNo");
    }

    /**
     * 获取付款核心引单主表单据编号
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 核心引单主表单据编号
     */
    private String getPayCoreBillNumber(Map<String, Object> param) {
        return (String) param.get("corebillnumber");
    }

    /**
     * 获取核心引单主表实体标识
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 核心引单主表实体标识
     */
    private String getRecCoreBillEntity(Map<String, Object> param) {
        return (String) param.get("recMainBillEntity");
    }

    /**
     * 获取付款核心引单主表实体标识
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 核心引单主表实体标识
     */
    private String getPayCoreBillEntity(Map<String, Object> param) {
        return (String) param.get("corebillentity");
    }

    /**
     * 获取关联单据行ID
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 关联单据行ID
     */
    private Long getPayEntryId(Map<String, Object> param) {
        // This id both fills the row's srcbillentryid and picks the payment bill entry row whose
        // settle org is copied into "openorg".
        return getLongValue(param, "targetentrypk");
    }

    /**
     * 获取关联单据行ID
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 关联单据行ID
     */
    private Long getRecEntryId(Map<String, Object> param) {
        // The receipt entry id is taken as given; no bill lookup happens on the receipt side.
        return getLongValue(param, "entryPkId");
    }

    /**
     * 获取关联单据行序号
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 关联单据行序号
     */
    private Long getRecEntrySeq(Map<String, Object> param) {
        return getLongValue(param, "entrySeq");
    }

    /**
     * 处理前端传递的收款参数，返回转换后的结果。
     *
     * @param params 前端传递的参数列表。
     * @return 转换后的结果
     */
    private Map<Long, Map<Long, List<Map<String, Object>>>> handleRecParams(List<Map<String, Object>> params) {
        // The caller has already rejected a null list, so params.size() is safe to read here.
        Map<Long, Map<Long, List<Map<String, Object>>>> performIdRecIdParamMap = new HashMap<>(params.size() << 1);
        // An empty list gives an empty map, which makes doRecRegister return without setting
        // success.
        if (params.isEmpty()) {
            return performIdRecIdParamMap;
        }

        for (Map<String, Object> param : params) {
            // Maps that are null, or whose "amount" is blank as judged by BigDecimalUtil.isBlank,
            // never reach a register.
            if (param == null || BigDecimalUtil.isBlank(getRecAmount(param))) {
                continue;
            }

            // 从参数中获取履约单ID
            Long performEntityId = getRecPerformEntityId(param);
            // 收款登记分组以收款单ID，不分收款类型
            Long recEntityId = getRecEntityId(param);
            // 主实体ID和关联单据ID不能为空
            if (performEntityId == null || recEntityId == null || performEntityId == 0L || recEntityId == 0L) {
                // The perform id is null whenever "recMainBillEntity" is not
                // "mscon_performplanin", so such maps are dropped here, as are zero ids.
                continue;
            }

            // 以履约单为key存储
            Map<Long, List<Map<String, Object>>> recIdParamMap = performIdRecIdParamMap.computeIfAbsent(performEntityId, key -> new HashMap<>(16));
            // 将当前参数存储与以收款单ID为Key的参数集合中
            List<Map<String, Object>> paramGroup = recIdParamMap.computeIfAbsent(recEntityId, key -> new ArrayList<>());
            // For example, maps with perform 10 and receipt 7, perform 10 and receipt 7, and
            // perform 10 and receipt 8 give one perform key holding two groups: one of two rows
            // and one of one row, so two registers.
            paramGroup.add(param);
        }

        if (performIdRecIdParamMap.isEmpty()) {
            log.info("PayWriteBackServiceImpl#handleRecParams 入参履约单id不存在");
        }
        return performIdRecIdParamMap;
    }

    /**
     * 获取收款单据ID
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 收款单据ID
     */
    private Long getRecEntityId(Map<String, Object> param) {
        return getLongValue(param, "pkId");
    }

    /**
     * 获取收款金额
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 收款金额
     */
    private BigDecimal getRecAmount(Map<String, Object> param) {
        return (BigDecimal) param.get(PARAM_KEY_AMOUNT);
    }

    /**
     * 处理前端传递的付款参数，返回转换后的结果。
     *
     * @param params 前端传递的参数列表。
     * @return 转换后的结果
     */
    private Map<Long, Map<Long, List<Map<String, Object>>>> handlePayParams(List<Map<String, Object>> params) {
        // The capacity is twice the input size; the caller has already rejected null.
        Map<Long, Map<Long, List<Map<String, Object>>>> performIdPayIdParamMap = new HashMap<>(params.size() << 1);
        // With no maps there is nothing to complete or group.
        if (params.isEmpty()) {
            return performIdPayIdParamMap;
        }

        // 补全完整的付款参数
        if (params.get(0).get(PARAM_KEY_IS_DIFF_CURR) == null) {
            // Distinct payment bill ids are collected so every bill is loaded in one query.
            Set<Long> payIdSet = getPayIdSet(params);

            if (!payIdSet.isEmpty()) {
                // Loads payment bills keyed by primary key for completeParams.
                Map<Object, DynamicObject> payInfoMap = queryPayInfo(payIdSet);

                // Writes into the caller's maps in place, which must happen before building,
                // because the entry rows read the keys filled here.
                completeParams(params, payInfoMap);
            }

        }

        for (Map<String, Object> param : params) {
            // The amount key depends on operate, so refund-type maps are filtered on "refundamt"
            // instead of "amount".
            if (param == null || BigDecimalUtil.isBlank(getPayAmount(param))) {
                continue;
            }

            // 从参数中获取主实体ID
            Long performEntityId = getPayPerformEntityId(param);
            // 从参数中获取关联单据ID
            Long payEntityId = getPayEntityId(param);
            // 主实体ID和关联单据ID不能为空
            if (performEntityId == null || payEntityId == null || performEntityId == 0L || payEntityId == 0L) {
                // Maps whose core bill is not "mscon_performplanout", or whose ids are zero or
                // missing, are dropped.
                continue;
            }

            Map<Long, List<Map<String, Object>>> payIdParamMap = performIdPayIdParamMap.computeIfAbsent(performEntityId, key -> new HashMap<>(16));
            List<Map<String, Object>> paramGroup = payIdParamMap.computeIfAbsent(payEntityId, key -> new ArrayList<>());
            // Maps sharing a perform plan and a payment bill id become rows of one register.
            paramGroup.add(param);
        }

        if (performIdPayIdParamMap.isEmpty()) {
            log.info("PayWriteBackServiceImpl#handlePayParams 入参履约单id不存在");
        }
        return performIdPayIdParamMap;
    }

    /**
     * 根据付款单信息补全付款参数：多币别、币别、结算方式、所属单位、关联单据及开户单位。
     *
     * @param params      前端传递的参数列表。
     * @param payInfoMap 收付款单信息
     */
    private void completeParams(List<Map<String, Object>> params, Map<Object, DynamicObject> payInfoMap) {
        // Nothing is completed when no bills were loaded; building then uses only the caller's
        // values.
        if (params == null || payInfoMap == null || payInfoMap.isEmpty()) {
            return;
        }

        for (Map<String, Object> param : params) {
            // Maps without "targetpk" are skipped; they are also dropped later during grouping.
            Long payEntityId = getPayEntityId(param);
            if (payEntityId == null) {
                continue;
            }

            // The map is keyed by each loaded bill's pk value, so the lookup succeeds only when
            // that value equals this Long.
            DynamicObject payEntity = payInfoMap.get(payEntityId);
            if (payEntity == null) {
                continue;
            }

            // 是否为多币别
            param.put(PARAM_KEY_IS_DIFF_CURR, payEntity.getBoolean("isdiffcur"));

            // 本位币
            DynamicObject currency = payEntity.getDynamicObject("currency");
            // The bill currency id is written under "currencypk", the key getRegisterCurrencyId
            // reads, and the object is cached so no currency query is needed later.
            if (currency != null) {
                Long currencyId = (Long) currency.getPkValue();
                param.put(PARAM_KEY_CURRENCY, currencyId);

                // 缓存币别对象
                currencyCache.put(currencyId, currency);
            }
            // 获取比对币对象
            DynamicObject dpCurrency = payEntity.getDynamicObject("dpcurrency");
            // The comparison currency is stored and cached in the same way when the bill has one.
            if (dpCurrency != null) {
                Long dpCurrencyId = (Long) dpCurrency.getPkValue();
                param.put(PARAM_KEY_DF_CURRENCY, dpCurrencyId);

                // 缓存币别对象
                currencyCache.put(dpCurrencyId, dpCurrency);
            }

            // 结算方式
            DynamicObject settleType = payEntity.getDynamicObject("settletype");
            // The settlement type id is written under "settletype", which getSettleTypeId reads,
            // and the object is cached.
            if (settleType != null) {
                Long settleTypeId = (Long) settleType.getPkValue();
                param.put(PARAM_KEY_SETTLE_TYPE, settleTypeId);

                // 缓存结算方式
                settleTypeCache.put(settleTypeId, settleType);
            }

            // 所属单位
            DynamicObject org = payEntity.getDynamicObject("org");
            // Overwrites "org" with the bill org; getPayOrgId then finds this object in orgCache.
            if (org != null) {
                Long orgId = (Long) org.getPkValue();
                param.put(PARAM_KEY_PAY_ORG, orgId);

                // 缓存组织
                orgCache.put(orgId, org);
            }

            // 关联单据实体编码
            param.put(PARAM_KEY_PAY_ENTITY, PAY_ENTITY);
            // 关联单据号
            param.put(PARAM_KEY_PAY_NO, payEntity.getString("billno"));

            // 开户单位
            DynamicObject row = getPayEntryRow(payEntity, getPayEntryId(param));
            // A missing entry id or row skips only the "openorg" step; the values above were
            // already written to the map.
            if (row == null) {
                continue;
            }

            // The entry row's settle org becomes "openorg" and is cached for the row's settleorg
            // lookup.
            DynamicObject settleOrg = row.getDynamicObject("settleorg");
            if (settleOrg != null) {
                Long settleOrgId = (Long) settleOrg.getPkValue();
                param.put(PARAM_KEY_SETTLE_ORG, settleOrgId);

                // 缓存组织
                orgCache.put(settleOrgId, settleOrg);
            }

        }
    }

    /**
     * 获取收付款分录行
     *
     * @param payEntity 收付款单实体数据
     * @param rowId     分录行ID
     * @return 实体数据
     */
    private DynamicObject getPayEntryRow(DynamicObject payEntity, Long rowId) {
        // A null id cannot match any row.
        if (rowId == null) {
            return null;
        }
        // The entry rows come from the "entry.id" and "entry.settleorg" fields requested in
        // queryPayInfo.
        DynamicObjectCollection entry = payEntity.getDynamicObjectCollection("entry");
        if (entry == null) {
            return null;
        }

        // Linear scan; the first row whose pk equals rowId wins. Long.equals needs the pk to also
        // be a Long.
        for (DynamicObject row : entry) {
            if (rowId.equals(row.getPkValue())) {
                return row;
            }
        }

        return null;
    }

    /**
     * 获取参数中所有收付款单ID
     *
     * @param params 前端传的参数，包含登记上来的明细信息
     * @return 收付款单ID集合
     */
    private Set<Long> getPayIdSet(List<Map<String, Object>> params) {
        // A set removes duplicate bill ids, so each bill is loaded once even when many maps share
        // it.
        Set<Long> payIdSet = new HashSet<>(params.size() << 1);

        for (Map<String, Object> param : params) {
            Long payEntityId = getPayEntityId(param);
            if (payEntityId == null) {
                continue;
            }
            payIdSet.add(payEntityId);
        }

        return payIdSet;
    }

    /**
     * 查询履约单信息
     *
     * @param performEntityIds 履约单信息
     * @return 履约单信息
     */
    private DynamicObject[] queryPerformInfo(Set<Long> performEntityIds) {
        // isPay picks the outbound plan for payments and the inbound plan for receipts, matching
        // the core bill entity checks used during grouping.
        String entityName;
        if (isPay) {
            entityName = "mscon_performplanout";
        } else {
            entityName = "mscon_performplanin";
        }
        // Only the listed fields are loaded, which are the ones the builders and the entry methods
        // read from the perform plan.
        return BusinessDataServiceHelper.load(
            entityName,
            "id,org,billno,conttype,contractname,srcbillentity,srcbillnumber,srcbillid",
            new QFilter("id", "in", performEntityIds).toArray()
        );
    }

    /**
     * 查询收付款单信息
     *
     * @param payIds 收付款单信息
     */
    private Map<Object, DynamicObject> queryPayInfo(Set<Long> payIds) {
        // Keyed by each bill's pk value, as completeParams expects.
        Map<Object, DynamicObject> map = new HashMap<>();

        // Loads only the fields completeParams reads, including the entry rows used to find the
        // settle org.
        DynamicObject[] bills = BusinessDataServiceHelper.load(
            PAY_ENTITY,
            "id,org,billno,isdiffcur,currency,dpcurrency,settletype,entry.id,entry.settleorg",
            new QFilter("id", "in", payIds).toArray()
        );

        // A null result leaves the map empty, so completeParams returns at once.
        if (bills != null) {
            for (DynamicObject bill : bills) {
                map.put(bill.getPkValue(), bill);
            }
        }

        return map;
    }

    /**
     * 获取收付款单据ID
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 收付款单据ID
     */
    private Long getPayEntityId(Map<String, Object> param) {
        // "targetpk" is both the grouping key within a perform plan and the bill looked up by
        // completeParams.
        return getLongValue(param, "targetpk");
    }

    /**
     * 获取收付款实体编码
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 收付款实体编码
     */
    private String getPayEntityNumber(Map<String, Object> param) {
        // Filled with the payment bill entity name by completeParams, or left as the caller passed
        // it.
        return (String) param.get(PARAM_KEY_PAY_ENTITY);
    }


    /**
     * 获取收款实体编码
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 收款实体编码
     */
    private String getRecEntityNumber(Map<String, Object> param) {
        // The receipt entity name is taken as given.
        return (String) param.get("entityNumber");
    }

    /**
     * 获取收付款单据编号
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 收付款单据编号
     */
    private String getPayBillNo(Map<String, Object> param) {
        // Filled from the loaded bill's "billno" by completeParams.
        return (String) param.get(PARAM_KEY_PAY_NO);
    }

    /**
     * 获取收款单据编号
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 收款单据编号
     */
    private String getRecBillNo(Map<String, Object> param) {
        // Taken from the caller's map as is.
        return (String) param.get("recBillNo");
    }

    /**
     * 获取收款主实体履约单ID
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 履约单ID
     */
    private Long getRecPerformEntityId(Map<String, Object> param) {
        // For example, "recMainBillEntity" equal to "mscon_performplanin" with "recMainBillID" 42
        // gives 42; any other entity gives null and the map is skipped.
        Object coreBillEntity = param.get("recMainBillEntity");
        if ("mscon_performplanin".equals(coreBillEntity)){
            return getLongValue(param,"recMainBillID");
        }
        return null;
    }

    /**
     * 获取付款主实体履约计划ID
     *
     * @param param 前端传的参数，包含登记上来的明细信息
     * @return 履约单ID
     */
    private Long getPayPerformEntityId(Map<String, Object> param) {
        // Only core bills of "mscon_performplanout" yield a perform plan id; otherwise null
        // excludes the map from grouping.
        Object coreBillEntity = param.get("corebillentity");
        if ("mscon_performplanout".equals(coreBillEntity)){
            return getLongValue(param,"corebillid");
        }
        return null;
    }

    /**
     * 根据业务实体标识，查询实体类，创建默认实体对象
     *
     * @return 默认的登记单数据
     */
    private DynamicObject genDefaultEntity() {

        // The entity type is resolved once per instance and reused for every register.
        if (registerDataEntityType == null) {
            registerDataEntityType = EntityMetadataCache.getDataEntityType("mscon_rcptpayregister");
        }

        // A new, empty register of that type, filled with defaults next.
        DynamicObject entity = new DynamicObject(registerDataEntityType);

        // 设置默认状态保存
        entity.set("billstatus", "A");
        // 设置创建人
        entity.set("creator_id", RequestContext.get().getCurrUserId());
        // 保存类型为接口
        entity.set("billcretype", "2");

        // The returned status "A" is overwritten with "C" by both builders; the creator is the
        // current request user, and the creation type is "2".
        return entity;
    }

    /**
     * 将原始Map按指定大小分组为多个子Map。
     *
     * @param originalMap 要分组的原始Map。
     * @param groupSize   每个子Map的元素个数。
     * @param <K>         键的类型。
     * @param <V>         值的类型。
     * @return 分组后的子Map列表。
     */
    private <K, V> List<Map<K, V>> groupMap(Map<K, V> originalMap, int groupSize) {
        // Returns an empty list when CommonUtils.isNull reports the map, so callers loop zero
        // times.
        List<Map<K, V>> groupedMaps = new ArrayList<>(10);
        if (CommonUtils.isNull(originalMap)) {
            return groupedMaps;
        }

        // groupSize must be at least 1; otherwise the inner loop consumes nothing and the outer
        // loop never ends. The callers here pass 100.
        Iterator<Map.Entry<K, V>> iterator = originalMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map<K, V> subMap = new HashMap<>();
            int count = 0;

            // For example, 250 entries with groupSize 100 give sub-maps of 100, 100 and 50, in the
            // source map's iteration order.
            while (iterator.hasNext() && count < groupSize) {
                Map.Entry<K, V> entry = iterator.next();
                subMap.put(entry.getKey(), entry.getValue());
                count++;
            }

            // Each sub-map holds the original value objects, so the inner bill-group maps are
            // shared, not copied.
            groupedMaps.add(subMap);
        }

        return groupedMaps;
    }
}
