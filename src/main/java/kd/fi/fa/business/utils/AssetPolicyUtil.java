package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Reads depreciation policies.
 */
public class AssetPolicyUtil {

    /**
     * The policy row of a depreciation system for an asset category, or null when the system has
     * none for it.
     */
    public static DynamicObject getByDepreSystemAndCat(Object depreSystemPk, long assetCatId) {
        // A missing system gives null, and so does a system with no policy for the category, so
        // callers cannot tell the two apart.
        DynamicObject depreSystem = BusinessDataServiceHelper.loadSingle(depreSystemPk, MetadataServiceHelper.getDataEntityType("fa_depresystem"));
        if (depreSystem == null) {
            return null;
        }
        // If several entries carry the category, the first one wins.
        for (DynamicObject policy : depreSystem.getDynamicObjectCollection("policyentry")) {
            if (policy.getLong("assetcat_id") == assetCatId) {
                return policy;
            }
        }
        return null;
    }
}
