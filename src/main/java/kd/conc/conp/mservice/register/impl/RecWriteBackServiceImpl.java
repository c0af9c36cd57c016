/*
 * Runs the register write-back as a distributed-transaction service. doExecute reads the "list"
 * entry of a CommonParam and passes it to performRegister, which hands it to a new
 * PerformRegisterService. The returned map is merged into a response that already holds success
 * true. Idempotency properties are built from this class's name and the raw request parameter.
 */
package kd.conc.conp.mservice.register.impl;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.conc.conbs.business.helper.DefaultEcServiceIdempotentPropHelper;
import kd.conc.conp.mservice.register.RecWriteBackService;
import kd.conc.conp.mservice.register.business.PerformRegisterService;

public class RecWriteBackServiceImpl extends BaseECService implements  RecWriteBackService, IdempotentService {
    /**
     * 业务服务执行
     *
     * @param param    请求参数
     * @param envelope 事务通讯数据
     */
    @Override
    protected DtxResponse doExecute(Object param, Object envelope) throws Exception {
        CommonDtxResponse response = new CommonDtxResponse();
        response.put("success", Boolean.TRUE);


        // Any other parameter type skips registration, so the response carries only the success
        // flag.
        if (param instanceof CommonParam) {
            CommonParam commonParam = (CommonParam) param;
            // The unchecked cast assumes "list" holds row maps; if the key is absent, null is
            // passed on.
            List<Map<String, Object>> mapList = (List<Map<String, Object>>) commonParam.get("list");
            response.putAll(performRegister(mapList));
        }

        return response;
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object envelope) {
        return DefaultEcServiceIdempotentPropHelper.generate(this.getClass().getName(), param);
    }

    @Override
    public Map<String, Object> performRegister(List<Map<String, Object>> params) {
        PerformRegisterService performRegisterService = new PerformRegisterService();
        return performRegisterService.recRegister(params);
    }
}
