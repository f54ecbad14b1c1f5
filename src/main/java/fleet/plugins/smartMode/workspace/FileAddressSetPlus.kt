/*
 * Merges found addresses into a directory set, with duplicates collapsing since the result is a
 * Set.
 */
package fleet.plugins.smartMode.workspace

import fleet.api.FileAddress

internal object FileAddressSetPlus : (Set<FileAddress>, List<FileAddress>) -> Set<FileAddress> {
  override fun invoke(directories: Set<FileAddress>, found: List<FileAddress>): Set<FileAddress> =
    directories + found
}
