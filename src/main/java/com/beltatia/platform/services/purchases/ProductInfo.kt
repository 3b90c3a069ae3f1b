package com.beltatia.platform.services.purchases

/**
 * A store product as the game sees it. price is the store's formatted price, priceMicros the
 * amount in millionths of the currency unit.
 */
class ProductInfo @JvmOverloads constructor(
    val title: String,
    val description: String,
    val priceMicros: Long,
    val sku: String,
    val price: String,
    val type: ProductType,
    val currencyCode: String = ""
) {
    /**
     * The product for Unity: sku;title;description;price;currencyCode;priceMicros;type, e.g.
     * "gems_100;100 gems;A bag;$0.99;USD;990000;IN_APP".
     */
    fun toBuilderString(): String =
        listOf(sku, title, description, price, currencyCode, priceMicros, type.name).joinToString(";")
}
