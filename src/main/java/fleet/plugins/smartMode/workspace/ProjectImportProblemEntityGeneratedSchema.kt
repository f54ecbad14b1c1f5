/*
 * Holds the attribute ids resolved during registration and acts as the factory that creates entity
 * instances backed by them.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class ProjectImportProblemEntityGeneratedSchema(
    val uidAttr: Long,
    val problemDataAttr: Long,
    val problemIdAttr: Long,
    val progressIdAttr: Long,
    val projectRootFileAddressAttr: Long,
    val severityAttr: Long
) : EntityFactory {
    /**
     * Passes itself to each instance so the instance can reach these attribute ids.
     */
    override fun create(eid: Int, initialized: Boolean): Entity =
        ProjectImportProblemEntityGeneratedImpl(
            eid,
            initialized,
            this
        )
}
