package fleet.plugins.smartMode.workspace

/**
 * Set union, so duplicates collapse: {a} + [a, b] gives {a, b}.
 */
internal object FileAddressSetPlus : (kotlin.collections.Set<fleet.api.FileAddress>, kotlin.collections.List<fleet.api.FileAddress>) -> kotlin.collections.Set<fleet.api.FileAddress> {
  override fun invoke(c: kotlin.collections.Set<fleet.api.FileAddress>, s: kotlin.collections.List<fleet.api.FileAddress>): kotlin.collections.Set<fleet.api.FileAddress> =
    c + s
}
