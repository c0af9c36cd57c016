/*
 * Declares the register write-back call, taking a list of row maps.
 */
package kd.conc.conp.mservice.register;

import java.util.List;
import java.util.Map;

public interface RecWriteBackService {

    public Map<String, Object> performRegister(List<Map<String,Object>> params);

}
