/*
 * Orders two nullable version strings by delegating to compareVersionNumbers and returning its
 * result.
 */
package fleet.plugins.smartMode.workspace

import fleet.util.compareVersionNumbers

internal object MarketplaceVersionComparator : (String?, String?) -> Int {
  override fun invoke(a: String?, b: String?): Int {
    return compareVersionNumbers(a, b)
  }
}
