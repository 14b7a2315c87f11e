package com.inet.peppol;

/**
 * Describes a field from the EN16931 Core Invoice Usage Specification (CIUS).
 */
enum BusinessTerm {

    // @formatter:off

    // A. Invoice Information
    // ==============================================
    CUSTOMIZATION("Invoice", "cbc:CustomizationID", FieldType.HARDCODE, "urn:cen.eu:en16931:2017#compliant#urn:fdc:peppol.eu:2017:poacc:billing:3.0"),
    /**
     * HARDCODE terms have no BT id. The literal in the fourth argument is the only value ever held
     * for them.
     */
    PROFILE("Invoice", "cbc:ProfileID", FieldType.HARDCODE, "urn:fdc:peppol.eu:2017:poacc:billing:01:1.0"),

    /**
     * Constants are declared in the element sequence of the UBL Invoice schema, not in BT number
     * order (BT-2, BT-9, BT-3, …). values() and ordinal() return this declaration order, so moving
     * a constant changes the order seen by any code that iterates them.
     */
    BT_1("BT-1", "Invoice", "cbc:ID", FieldType.TEXT),
    BT_2("BT-2", "Invoice", "cbc:IssueDate", FieldType.DATE),
    BT_9("BT-9", "Invoice", "cbc:DueDate", FieldType.DATE),
    /**
     * A defaultValue here is a fallback used when no value exists for the term, as with "380" here
     * and "EUR" for BT-5.
     */
    BT_3("BT-3", "Invoice", "cbc:InvoiceTypeCode", FieldType.TEXT, "380"),
    BT_22("BT-22", "Invoice", "cbc:Note", FieldType.TEXT),
    BT_7("BT-7", "Invoice", "cbc:TaxPointDate", FieldType.DATE),
    BT_5("BT-5", "Invoice", "cbc:DocumentCurrencyCode", FieldType.TEXT, "EUR"),
    BT_6("BT-6", "Invoice", "cbc:TaxCurrencyCode", FieldType.TEXT),
    BT_19("BT-19", "Invoice", "cbc:AccountingCost", FieldType.TEXT),
    BT_10("BT-10", "Invoice", "cbc:BuyerReference", FieldType.TEXT),
    BT_73("BT-73", "Invoice/cac:InvoicePeriod", "cbc:StartDate", FieldType.DATE),
    BT_74("BT-74", "Invoice/cac:InvoicePeriod", "cbc:EndDate", FieldType.DATE),
    BT_13("BT-13", "Invoice/cac:OrderReference", "cbc:ID", FieldType.TEXT),
    BT_14("BT-14", "Invoice/cac:OrderReference", "cbc:SalesOrderID", FieldType.TEXT),
    BT_25("BT-25", "Invoice/cac:BillingReference/cac:InvoiceDocumentReference", "cbc:ID", FieldType.TEXT),
    BT_26("BT-26", "Invoice/cac:BillingReference/cac:InvoiceDocumentReference", "cbc:IssueDate", FieldType.DATE),
    BT_16("BT-16", "Invoice/cac:DespatchDocumentReference", "cbc:ID", FieldType.TEXT),
    BT_15("BT-15", "Invoice/cac:ReceiptDocumentReference", "cbc:ID", FieldType.TEXT),
    BT_17("BT-17", "Invoice/cac:OriginatorDocumentReference", "cbc:ID", FieldType.TEXT),
    BT_12("BT-12", "Invoice/cac:ContractDocumentReference", "cbc:ID", FieldType.TEXT),
    BT_18("BT-18", "Invoice/cac:AdditionalDocumentReference", "cbc:ID", FieldType.TEXT),

    /**
     * BT-122 has the same path and element as BT-18. Path plus element does not identify a term,
     * so lookups must go by id or by constant.
     */
    BT_122("BT-122", "Invoice/cac:AdditionalDocumentReference", "cbc:ID", FieldType.TEXT),
    /**
     * The ATTR_SCHEME twin of BT-122 has the same path and element, so both write to one cbc:ID
     * node. The fifth argument "BT-122" names the term that owns the element text.
     */
    BT_122_0("BT-122-0", "Invoice/cac:AdditionalDocumentReference", "cbc:ID", FieldType.ATTR_SCHEME, "BT-122"),

    BT_123("BT-123", "Invoice/cac:AdditionalDocumentReference", "cbc:DocumentDescription", FieldType.TEXT),
    BT_124("BT-124", "Invoice/cac:AdditionalDocumentReference/cac:Attachment/cac:ExternalReference", "cbc:URI", FieldType.TEXT),
    BT_125("BT-125", "Invoice/cac:AdditionalDocumentReference/cac:Attachment", "cbc:EmbeddedDocumentBinaryObject", FieldType.TEXT),

    /**
     * Mime code and file name are both attributes on the EmbeddedDocumentBinaryObject element of
     * BT-125. Both name "BT-125" as their partner even though BT-125 is plain TEXT.
     */
    BT_125_1("BT-125-1", "Invoice/cac:AdditionalDocumentReference/cac:Attachment", "cbc:EmbeddedDocumentBinaryObject", FieldType.ATTR_MIME, "BT-125"),
    BT_125_2("BT-125-2", "Invoice/cac:AdditionalDocumentReference/cac:Attachment", "cbc:EmbeddedDocumentBinaryObject", FieldType.ATTR_FILENAME, "BT-125"),

    BT_11("BT-11", "Invoice/cac:ProjectReference", "cbc:ID", FieldType.TEXT),

    // B. Seller
    // ==============================================
    BT_34("BT-34", "Invoice/cac:AccountingSupplierParty/cac:Party", "cbc:EndpointID", FieldType.TEXT_ATTR_SCHEME, "BT-34-1", "EM"),
    /**
     * The pair BT-34 and BT-34-1 shares one cbc:EndpointID element. BT-34 names "BT-34-1" as its
     * attribute partner, and BT-34-1 points back with "BT-34". "EM" fills extraValue, the second
     * value kept next to the element text.
     */
    BT_34_1("BT-34-1", "Invoice/cac:AccountingSupplierParty/cac:Party", "cbc:EndpointID", FieldType.ATTR_SCHEME, "BT-34"),

    /**
     * A null sixth argument gives this text/attribute pair no extra value, unlike the endpoint
     * IDs, which carry "EM".
     */
    BT_29("BT-29", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PartyIdentification", "cbc:ID", FieldType.TEXT_ATTR_SCHEME, "BT-29-1", null),
    BT_29_1("BT-29-1", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PartyIdentification", "cbc:ID", FieldType.ATTR_SCHEME, "BT-29"),

    BT_28("BT-28", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PartyName", "cbc:Name", FieldType.TEXT),
    BT_35("BT-35", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PostalAddress", "cbc:StreetName", FieldType.TEXT),
    BT_36("BT-36", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PostalAddress", "cbc:AdditionalStreetName", FieldType.TEXT),
    BT_162("BT-162", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PostalAddress/cac:AddressLine", "cbc:Line", FieldType.TEXT),
    BT_37("BT-37", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PostalAddress", "cbc:CityName", FieldType.TEXT),
    BT_38("BT-38", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PostalAddress", "cbc:PostalZone", FieldType.TEXT),
    BT_39("BT-39", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PostalAddress", "cbc:CountrySubentity", FieldType.TEXT),
    BT_40("BT-40", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PostalAddress/cac:Country", "cbc:IdentificationCode", FieldType.TEXT),

    BT_31("BT-31", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PartyTaxScheme", "cbc:CompanyID", FieldType.TEXT),
    /**
     * BT-32 has the same path and element as BT-31, so both bind to PartyTaxScheme/cbc:CompanyID.
     */
    BT_32("BT-32", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PartyTaxScheme", "cbc:CompanyID", FieldType.TEXT),
    /**
     * HARDCODE term without a BT id. Its defaultValue is the fixed literal written at this path.
     * Each party and each tax category has its own copy because the paths differ.
     */
    SELLER_TAX_SCHEME("Invoice/cac:AccountingSupplierParty/cac:Party/cac:PartyTaxScheme/cac:TaxScheme", "cbc:ID", FieldType.HARDCODE, "VAT"),

    BT_27("BT-27", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PartyLegalEntity", "cbc:RegistrationName", FieldType.TEXT),
    BT_30("BT-30", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PartyLegalEntity", "cbc:CompanyID", FieldType.TEXT_ATTR_SCHEME, "BT-30-1", null),
    BT_30_1("BT-30-1", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PartyLegalEntity", "cbc:CompanyID", FieldType.ATTR_SCHEME, "BT-30"),

    BT_33("BT-33", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PartyLegalEntity", "cbc:CompanyLegalForm", FieldType.TEXT),

    BT_41("BT-41", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:Contact", "cbc:Name", FieldType.TEXT),
    BT_42("BT-42", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:Contact", "cbc:Telephone", FieldType.TEXT),
    BT_43("BT-43", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:Contact", "cbc:ElectronicMail", FieldType.TEXT),

    // C. Buyer
    // ==============================================
    BT_49("BT-49", "Invoice/cac:AccountingCustomerParty/cac:Party", "cbc:EndpointID", FieldType.TEXT_ATTR_SCHEME, "BT-49-1", "EM"),
    BT_49_1("BT-49-1", "Invoice/cac:AccountingCustomerParty/cac:Party", "cbc:EndpointID", FieldType.ATTR_SCHEME, "BT-49"),

    BT_46("BT-46", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PartyIdentification", "cbc:ID", FieldType.TEXT_ATTR_SCHEME, "BT-46-1", null),
    BT_46_1("BT-46-1", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PartyIdentification", "cbc:ID", FieldType.ATTR_SCHEME, "BT-46"),

    BT_45("BT-45", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PartyName", "cbc:Name", FieldType.TEXT),
    BT_50("BT-50", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PostalAddress", "cbc:StreetName", FieldType.TEXT),
    BT_51("BT-51", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PostalAddress", "cbc:AdditionalStreetName", FieldType.TEXT),
    BT_163("BT-163", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PostalAddress/cac:AddressLine", "cbc:Line", FieldType.TEXT),
    BT_52("BT-52", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PostalAddress", "cbc:CityName", FieldType.TEXT),
    BT_53("BT-53", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PostalAddress", "cbc:PostalZone", FieldType.TEXT),
    BT_54("BT-54", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PostalAddress", "cbc:CountrySubentity", FieldType.TEXT),
    BT_55("BT-55", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PostalAddress/cac:Country", "cbc:IdentificationCode", FieldType.TEXT),

    BT_48("BT-48", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PartyTaxScheme", "cbc:CompanyID", FieldType.TEXT),
    BUYER_TAX_SCHEME("Invoice/cac:AccountingCustomerParty/cac:Party/cac:PartyTaxScheme/cac:TaxScheme", "cbc:ID", FieldType.HARDCODE, "VAT"),

    BT_44("BT-44", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PartyLegalEntity", "cbc:RegistrationName", FieldType.TEXT),
    BT_47("BT-47", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PartyLegalEntity", "cbc:CompanyID", FieldType.TEXT_ATTR_SCHEME, "BT-47-1", null),
    BT_47_1("BT-47-1", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:PartyLegalEntity", "cbc:CompanyID", FieldType.ATTR_SCHEME, "BT-47"),

    BT_56("BT-56", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:Contact", "cbc:Name", FieldType.TEXT),
    BT_57("BT-57", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:Contact", "cbc:Telephone", FieldType.TEXT),
    BT_58("BT-58", "Invoice/cac:AccountingCustomerParty/cac:Party/cac:Contact", "cbc:ElectronicMail", FieldType.TEXT),

    // D. Tax Representative
    // ==============================================
    BT_62("BT-62", "Invoice/cac:TaxRepresentativeParty/cac:PartyName", "cbc:Name", FieldType.TEXT),
    BT_64("BT-64", "Invoice/cac:TaxRepresentativeParty/cac:PostalAddress", "cbc:StreetName", FieldType.TEXT),
    BT_65("BT-65", "Invoice/cac:TaxRepresentativeParty/cac:PostalAddress", "cbc:AdditionalStreetName", FieldType.TEXT),
    BT_164("BT-164", "Invoice/cac:TaxRepresentativeParty/cac:PostalAddress/cac:AddressLine", "cbc:Line", FieldType.TEXT),
    BT_66("BT-66", "Invoice/cac:TaxRepresentativeParty/cac:PostalAddress", "cbc:CityName", FieldType.TEXT),
    BT_67("BT-67", "Invoice/cac:TaxRepresentativeParty/cac:PostalAddress", "cbc:PostalZone", FieldType.TEXT),
    BT_68("BT-68", "Invoice/cac:TaxRepresentativeParty/cac:PostalAddress", "cbc:CountrySubentity", FieldType.TEXT),
    BT_69("BT-69", "Invoice/cac:TaxRepresentativeParty/cac:PostalAddress/cac:Country", "cbc:IdentificationCode", FieldType.TEXT),

    BT_63("BT-63", "Invoice/cac:TaxRepresentativeParty/cac:PartyTaxScheme", "cbc:CompanyID", FieldType.TEXT),
    TAX_REP_TAX_SCHEME("Invoice/cac:TaxRepresentativeParty/cac:PartyTaxScheme/cac:TaxScheme", "cbc:ID", FieldType.HARDCODE, "VAT"),

    // E. Deliver Information
    // ==============================================
    BT_72("BT-72", "Invoice/cac:Delivery", "cbc:ActualDeliveryDate", FieldType.DATE),

    BT_71("BT-71", "Invoice/cac:Delivery/cac:DeliveryLocation", "cbc:ID", FieldType.TEXT_ATTR_SCHEME, "BT-71-1", null),
    BT_71_1("BT-71-1", "Invoice/cac:Delivery/cac:DeliveryLocation", "cbc:ID", FieldType.ATTR_SCHEME, "BT-71"),

    BT_75("BT-75", "Invoice/cac:Delivery/cac:DeliveryLocation/cac:Address", "cbc:StreetName", FieldType.TEXT),
    BT_76("BT-76", "Invoice/cac:Delivery/cac:DeliveryLocation/cac:Address", "cbc:AdditionalStreetName", FieldType.TEXT),
    BT_165("BT-165", "Invoice/cac:Delivery/cac:DeliveryLocation/cac:Address/cac:AddressLine", "cbc:Line", FieldType.TEXT),
    BT_77("BT-77", "Invoice/cac:Delivery/cac:DeliveryLocation/cac:Address", "cbc:CityName", FieldType.TEXT),
    BT_78("BT-78", "Invoice/cac:Delivery/cac:DeliveryLocation/cac:Address", "cbc:PostalZone", FieldType.TEXT),
    BT_79("BT-79", "Invoice/cac:Delivery/cac:DeliveryLocation/cac:Address", "cbc:CountrySubentity", FieldType.TEXT),
    BT_80("BT-80", "Invoice/cac:Delivery/cac:DeliveryLocation/cac:Address/cac:Country", "cbc:IdentificationCode", FieldType.TEXT),
    BT_70("BT-70", "Invoice/cac:Delivery/cac:DeliveryParty/cac:PartyName", "cbc:Name", FieldType.TEXT),

    // F. Payment Instructions
    // ==============================================
    BT_59("BT-59", "Invoice/cac:PayeeParty/cac:PartyName", "cbc:Name", FieldType.TEXT),
    BT_60("BT-60", "Invoice/cac:PayeeParty/cac:PartyIdentification", "cbc:ID", FieldType.TEXT_ATTR_SCHEME, "BT-60-1", null),
    BT_60_1("BT-60-1", "Invoice/cac:PayeeParty/cac:PartyIdentification", "cbc:ID", FieldType.ATTR_SCHEME, "BT-60"),
    BT_61("BT-61", "Invoice/cac:PayeeParty/cac:PartyLegalEntity", "cbc:CompanyID", FieldType.TEXT),

    BT_81("BT-81", "Invoice/cac:PaymentMeans", "cbc:PaymentMeansCode", FieldType.TEXT),
    BT_82("BT-82", "Invoice/cac:PaymentMeans", "cbc:InstructionNote", FieldType.TEXT),
    BT_83("BT-83", "Invoice/cac:PaymentMeans", "cbc:PaymentID", FieldType.TEXT),

    BT_87("BT-87", "Invoice/cac:PaymentMeans/cac:CardAccount", "cbc:PrimaryAccountNumberID", FieldType.TEXT),
    BT_88("BT-88", "Invoice/cac:PaymentMeans/cac:CardAccount", "cbc:HolderName", FieldType.TEXT),

    BT_84("BT-84", "Invoice/cac:PaymentMeans/cac:PayeeFinancialAccount", "cbc:ID", FieldType.TEXT),
    BT_85("BT-85", "Invoice/cac:PaymentMeans/cac:PayeeFinancialAccount", "cbc:Name", FieldType.TEXT),
    BT_86("BT-86", "Invoice/cac:PaymentMeans/cac:PayeeFinancialAccount/cac:FinancialInstitutionBranch", "cbc:ID", FieldType.TEXT),

    BT_89("BT-89", "Invoice/cac:PaymentMeans/cac:PaymentMandate", "cbc:ID", FieldType.TEXT),
    BT_90("BT-90", "Invoice/cac:AccountingSupplierParty/cac:Party/cac:PartyIdentification", "cbc:ID", FieldType.TEXT),

    BT_91("BT-91", "Invoice/cac:PaymentMeans/cac:PaymentMandate/cac:PayerFinancialAccount", "cbc:ID", FieldType.TEXT),
    BT_20("BT-20", "Invoice/cac:PaymentTerms", "cbc:Note", FieldType.TEXT),

    // G. Document Level Allowances
    // ==============================================
    BT_92("BT-92", "Invoice/cac:AllowanceCharge", "cbc:Amount", FieldType.AMOUNT),
    BT_93("BT-93", "Invoice/cac:AllowanceCharge", "cbc:BaseAmount", FieldType.AMOUNT),
    BT_94("BT-94", "Invoice/cac:AllowanceCharge", "cbc:MultiplierFactorNumeric", FieldType.DECIMAL),
    BT_97("BT-97", "Invoice/cac:AllowanceCharge", "cbc:AllowanceChargeReason", FieldType.TEXT),
    BT_98("BT-98", "Invoice/cac:AllowanceCharge", "cbc:AllowanceChargeReasonCode", FieldType.TEXT),

    BT_95("BT-95", "Invoice/cac:AllowanceCharge/cac:TaxCategory", "cbc:ID", FieldType.TEXT, "S"),
    BT_96("BT-96", "Invoice/cac:AllowanceCharge/cac:TaxCategory", "cbc:Percent", FieldType.DECIMAL),

    ALLOWANCE_TAX_SCHEME("Invoice/cac:AllowanceCharge/cac:TaxCategory/cac:TaxScheme", "cbc:ID", FieldType.HARDCODE, "VAT"),

    // H. Document Level Charges
    // ==============================================
    BT_99("BT-99", "Invoice/cac:AllowanceCharge", "cbc:Amount", FieldType.AMOUNT),
    BT_100("BT-100", "Invoice/cac:AllowanceCharge", "cbc:BaseAmount", FieldType.AMOUNT),
    BT_101("BT-101", "Invoice/cac:AllowanceCharge", "cbc:MultiplierFactorNumeric", FieldType.DECIMAL),
    BT_104("BT-104", "Invoice/cac:AllowanceCharge", "cbc:AllowanceChargeReason", FieldType.TEXT),
    BT_105("BT-105", "Invoice/cac:AllowanceCharge", "cbc:AllowanceChargeReasonCode", FieldType.TEXT),

    /**
     * Like BT-95 this defaults to "S" when no value exists.
     */
    BT_102("BT-102", "Invoice/cac:AllowanceCharge/cac:TaxCategory", "cbc:ID", FieldType.TEXT, "S"),
    BT_103("BT-103", "Invoice/cac:AllowanceCharge/cac:TaxCategory", "cbc:Percent", FieldType.DECIMAL),

    CHARGE_TAX_SCHEME("Invoice/cac:AllowanceCharge/cac:TaxCategory/cac:TaxScheme", "cbc:ID", FieldType.HARDCODE, "VAT"),

    // I. Document Totals
    // ==============================================
    BT_110("BT-110", "Invoice/cac:TaxTotal", "cbc:TaxAmount", FieldType.AMOUNT),
    /**
     * BT-111 has the same path and element as BT-110. Both are cbc:TaxAmount directly under
     * cac:TaxTotal.
     */
    BT_111("BT-111", "Invoice/cac:TaxTotal", "cbc:TaxAmount", FieldType.AMOUNT),

    BT_116("BT-116", "Invoice/cac:TaxTotal/cac:TaxSubtotal", "cbc:TaxableAmount", FieldType.AMOUNT),
    BT_117("BT-117", "Invoice/cac:TaxTotal/cac:TaxSubtotal", "cbc:TaxAmount", FieldType.AMOUNT),

    BT_118("BT-118", "Invoice/cac:TaxTotal/cac:TaxSubtotal/cac:TaxCategory", "cbc:ID", FieldType.TEXT, "S"),
    BT_119("BT-119", "Invoice/cac:TaxTotal/cac:TaxSubtotal/cac:TaxCategory", "cbc:Percent", FieldType.DECIMAL),
    BT_120("BT-120", "Invoice/cac:TaxTotal/cac:TaxSubtotal/cac:TaxCategory", "cbc:TaxExemptionReason", FieldType.TEXT),
    BT_121("BT-121", "Invoice/cac:TaxTotal/cac:TaxSubtotal/cac:TaxCategory", "cbc:TaxExemptionReasonCode", FieldType.TEXT),

    TAX_SUBTOTAL_SCHEME("Invoice/cac:TaxTotal/cac:TaxSubtotal/cac:TaxCategory/cac:TaxScheme", "cbc:ID", FieldType.HARDCODE, "VAT"),

    BT_106("BT-106", "Invoice/cac:LegalMonetaryTotal", "cbc:LineExtensionAmount", FieldType.AMOUNT),
    BT_109("BT-109", "Invoice/cac:LegalMonetaryTotal", "cbc:TaxExclusiveAmount", FieldType.AMOUNT),
    BT_112("BT-112", "Invoice/cac:LegalMonetaryTotal", "cbc:TaxInclusiveAmount", FieldType.AMOUNT),
    BT_107("BT-107", "Invoice/cac:LegalMonetaryTotal", "cbc:AllowanceTotalAmount", FieldType.AMOUNT),
    BT_108("BT-108", "Invoice/cac:LegalMonetaryTotal", "cbc:ChargeTotalAmount", FieldType.AMOUNT),
    BT_113("BT-113", "Invoice/cac:LegalMonetaryTotal", "cbc:PrepaidAmount", FieldType.AMOUNT),
    BT_114("BT-114", "Invoice/cac:LegalMonetaryTotal", "cbc:PayableRoundingAmount", FieldType.AMOUNT),
    BT_115("BT-115", "Invoice/cac:LegalMonetaryTotal", "cbc:PayableAmount", FieldType.AMOUNT),

    // J. Lines
    // ==============================================
    BT_126("BT-126", "Invoice/cac:InvoiceLine", "cbc:ID", FieldType.TEXT),
    BT_127("BT-127", "Invoice/cac:InvoiceLine", "cbc:Note", FieldType.TEXT),

    /**
     * Quantity text with a unit attribute. "BT-130" is the partner that holds the unit, and "C62"
     * is kept as extraValue.
     */
    BT_129("BT-129", "Invoice/cac:InvoiceLine", "cbc:InvoicedQuantity", FieldType.DECIMAL_ATTR_UNIT, "BT-130", "C62"),
    BT_130("BT-130", "Invoice/cac:InvoiceLine", "cbc:InvoicedQuantity", FieldType.ATTR_UNIT, "BT-129"),
    BT_131("BT-131", "Invoice/cac:InvoiceLine", "cbc:LineExtensionAmount", FieldType.AMOUNT),
    BT_133("BT-133", "Invoice/cac:InvoiceLine", "cbc:AccountingCost", FieldType.TEXT),
    BT_134("BT-134", "Invoice/cac:InvoiceLine/cac:InvoicePeriod", "cbc:StartDate", FieldType.DATE),
    BT_135("BT-135", "Invoice/cac:InvoiceLine/cac:InvoicePeriod", "cbc:EndDate", FieldType.DATE),

    BT_132("BT-132", "Invoice/cac:InvoiceLine/cac:OrderLineReference", "cbc:LineID", FieldType.TEXT),
    BT_128("BT-128", "Invoice/cac:InvoiceLine/cac:DocumentReference", "cbc:ID", FieldType.TEXT_ATTR_SCHEME, "BT-128-1", null),
    BT_128_1("BT-128-1", "Invoice/cac:InvoiceLine/cac:DocumentReference", "cbc:ID", FieldType.ATTR_SCHEME, "BT-128"),

    BT_136("BT-136", "Invoice/cac:InvoiceLine/cac:AllowanceCharge", "cbc:Amount", FieldType.AMOUNT),
    BT_137("BT-137", "Invoice/cac:InvoiceLine/cac:AllowanceCharge", "cbc:BaseAmount", FieldType.AMOUNT),
    BT_138("BT-138", "Invoice/cac:InvoiceLine/cac:AllowanceCharge", "cbc:MultiplierFactorNumeric", FieldType.DECIMAL),
    BT_139("BT-139", "Invoice/cac:InvoiceLine/cac:AllowanceCharge", "cbc:AllowanceChargeReason", FieldType.TEXT),
    BT_140("BT-140", "Invoice/cac:InvoiceLine/cac:AllowanceCharge", "cbc:AllowanceChargeReasonCode", FieldType.TEXT),

    /**
     * Line-level charges (BT-141 to BT-145) use the same paths and elements as line-level
     * allowances (BT-136 to BT-140).
     */
    BT_141("BT-141", "Invoice/cac:InvoiceLine/cac:AllowanceCharge", "cbc:Amount", FieldType.AMOUNT),
    BT_142("BT-142", "Invoice/cac:InvoiceLine/cac:AllowanceCharge", "cbc:BaseAmount", FieldType.AMOUNT),
    BT_143("BT-143", "Invoice/cac:InvoiceLine/cac:AllowanceCharge", "cbc:MultiplierFactorNumeric", FieldType.DECIMAL),
    BT_144("BT-144", "Invoice/cac:InvoiceLine/cac:AllowanceCharge", "cbc:AllowanceChargeReason", FieldType.TEXT),
    BT_145("BT-145", "Invoice/cac:InvoiceLine/cac:AllowanceCharge", "cbc:AllowanceChargeReasonCode", FieldType.TEXT),

    BT_154("BT-154", "Invoice/cac:InvoiceLine/cac:Item", "cbc:Description", FieldType.TEXT),
    BT_153("BT-153", "Invoice/cac:InvoiceLine/cac:Item", "cbc:Name", FieldType.TEXT),
    BT_155("BT-155", "Invoice/cac:InvoiceLine/cac:Item/cac:SellersItemIdentification", "cbc:ID", FieldType.TEXT),

    BT_156("BT-156", "Invoice/cac:InvoiceLine/cac:Item/cac:BuyersItemIdentification", "cbc:ID", FieldType.TEXT),

    BT_157("BT-157", "Invoice/cac:InvoiceLine/cac:Item/cac:StandardItemIdentification", "cbc:ID", FieldType.TEXT_ATTR_SCHEME, "BT-157-1", null),
    BT_157_1("BT-157-1", "Invoice/cac:InvoiceLine/cac:Item/cac:StandardItemIdentification", "cbc:ID", FieldType.ATTR_SCHEME, "BT-157"),

    BT_159("BT-159", "Invoice/cac:InvoiceLine/cac:Item/cac:OriginCountry", "cbc:IdentificationCode", FieldType.TEXT),
    /**
     * TEXT_ATTR_LIST owner. Two attribute terms, BT-158-1 (ATTR_LIST) and BT-158-2
     * (ATTR_LIST_VERSION), both point back to "BT-158" on the same ItemClassificationCode element.
     */
    BT_158("BT-158", "Invoice/cac:InvoiceLine/cac:Item/cac:CommodityClassification", "cbc:ItemClassificationCode", FieldType.TEXT_ATTR_LIST, "BT-158-1", null),
    BT_158_1("BT-158-1", "Invoice/cac:InvoiceLine/cac:Item/cac:CommodityClassification", "cbc:ItemClassificationCode", FieldType.ATTR_LIST, "BT-158"),
    BT_158_2("BT-158-2", "Invoice/cac:InvoiceLine/cac:Item/cac:CommodityClassification", "cbc:ItemClassificationCode", FieldType.ATTR_LIST_VERSION, "BT-158"),

    BT_160("BT-160", "Invoice/cac:InvoiceLine/cac:Item/cac:AdditionalItemProperty", "cbc:Name", FieldType.TEXT),
    BT_161("BT-161", "Invoice/cac:InvoiceLine/cac:Item/cac:AdditionalItemProperty", "cbc:Value", FieldType.TEXT),

    BT_151("BT-151", "Invoice/cac:InvoiceLine/cac:Item/cac:ClassifiedTaxCategory", "cbc:ID", FieldType.TEXT, "S"),
    BT_152("BT-152", "Invoice/cac:InvoiceLine/cac:Item/cac:ClassifiedTaxCategory", "cbc:Percent", FieldType.DECIMAL),

    ITEM_TAX_SCHEME("Invoice/cac:InvoiceLine/cac:Item/cac:ClassifiedTaxCategory/cac:TaxScheme", "cbc:ID", FieldType.HARDCODE, "VAT"),

    BT_146("BT-146", "Invoice/cac:InvoiceLine/cac:Price", "cbc:PriceAmount", FieldType.AMOUNT),

    /**
     * Same pattern as BT-129: "BT-150" is the unit partner and "C62" is kept as extraValue.
     */
    BT_149("BT-149", "Invoice/cac:InvoiceLine/cac:Price", "cbc:BaseQuantity", FieldType.DECIMAL_ATTR_UNIT, "BT-150", "C62"),
    BT_150("BT-150", "Invoice/cac:InvoiceLine/cac:Price", "cbc:BaseQuantity", FieldType.ATTR_UNIT, "BT-149"),
    BT_150_1("BT-150-1", "Invoice/cac:InvoiceLine/cac:Price", "cbc:BaseQuantity", FieldType.ATTR_UNIT, "BT-149"),
    BT_148("BT-148", "Invoice/cac:InvoiceLine/cac:Price/cac:AllowanceCharge", "cbc:BaseAmount", FieldType.AMOUNT),

    /**
     * The last constant has no trailing comma. The enum body is closed by the lone semicolon
     * below, so a constant appended here needs a comma added to this line.
     */
    BT_147("BT-147", "Invoice/cac:InvoiceLine/cac:Price/cac:AllowanceCharge", "cbc:Amount", FieldType.AMOUNT)

    // @formatter:on
    ;

    /**
     * The CIUS id following CEN/TS 16931-1:2017.
     */
    final String id;

    /**
     * Path to the xml element relative to the document root element.
     */
    final String path;

    /**
     * The qualified name for the xml element to which the value need to be bound.
     */
    final String element;

    /**
     * The kind of value i.e. string, date, amount (xxx.yy), decimal.
     */
    final FieldType type;

    /**
     * If present then this value will be used when the existing value is null.
     */
    final String defaultValue;

    /**
     * If present then this value will be used in addition to the value from {@link #defaultValue}.
     */
    final String extraValue;

    /**
     * Construct a new field mapping to a xml document value.
     * 
     * @param path the path to the xml element relative to the document root element.
     * @param element the qualified name for the xml element to which the value need to be bound
     * @param type the kind of value i.e. string, date, amount (xxx.yy), decimal.
     * @param defaultValue if present then this value will be used when the existing value is null.
     */
    BusinessTerm(String path, String element, FieldType type,
                 String defaultValue)
    {
        // Used only by HARDCODE terms, so id is always null for them. defaultValue then carries
        // the fixed value and extraValue is null.
        this(null, path, element, type, defaultValue, null);
    }

    /**
     * Construct a new field mapping to a xml document value.
     * 
     * @param id the CIUS id following CEN/TS 16931-1:2017
     * @param path the path to the xml element, relative to the document root element.
     * @param element the qualified name for the xml element to which the value need to be bound
     * @param type the kind of value i.e. string, date, amount (xxx.yy), decimal.
     */
    BusinessTerm(String id, String path, String element, FieldType type)
    {
        // Plain field term with no default and no extra value.
        this(id, path, element, type, null, null);
    }

    /**
     * Construct a new field mapping to a xml document value.
     * 
     * @param id the CIUS id following CEN/TS 16931-1:2017
     * @param path the path to the xml element, relative to the document root element.
     * @param element the qualified name for the xml element to which the value need to be bound
     * @param type the kind of value i.e. string, date, amount (xxx.yy), decimal.
     * @param defaultValue value used when the existing value is null.
     */
    BusinessTerm(String id, String path, String element, FieldType type,
                 String defaultValue)
    {
        // Term with a fallback value or, for the ATTR_* types, the id of the owning partner term.
        // extraValue stays null.
        this(id, path, element, type, defaultValue, null);
    }

    /**
     * Construct a new field mapping to a xml document value.
     *
     * @param id the CIUS id following CEN/TS 16931-1:2017
     * @param path the path to the xml element, relative to the document root element.
     * @param element the qualified name for the xml element to which the value need to be bound
     * @param type the kind of value i.e. string, date, amount (xxx.yy), decimal.
     * @param defaultValue value used when the existing value is null.
     * @param extraValue value used when the an additional value must be set other than the main element.
     */
    BusinessTerm(String id, String path, String element, FieldType type,
                 String defaultValue, String extraValue)
    {
        // Every field is final and set once here. id, defaultValue and extraValue may be null.
        // Every constant passes a non-null path, element and type.
        this.id = id;
        this.path = path;
        this.element = element;
        this.type = type;
        this.defaultValue = defaultValue;
        this.extraValue = extraValue;
    }

    /**
     * Returns part of the element behind the first ':' character. If there is no ':' then the whole element is returned.
     * 
     * @return element without namespace mapping
     */
    String localName()
    {
        // Only the first ':' counts. "cbc:ID" gives "ID", "a:b:c" gives "b:c", and "ID" comes back
        // unchanged.
        int i = element.indexOf(':');
        if (i >= 0)
        {
            // A trailing colon, as in "cbc:", yields the empty string.
            return element.substring(i + 1);
        }
        return element;
    }

    /**
     * Value types split into two groups. The types from TEXT to TEXT_ATTR_LIST carry the element's
     * own text. The ATTR_* types write only an attribute on an element, and that element is the
     * same path and element as a partner term. For TEXT_ATTR_*, DECIMAL_ATTR_UNIT and ATTR_*
     * entries, the defaultValue slot holds the partner term's id, not a fallback value.
     */
    enum FieldType
    {
        /** normal string value */
        TEXT,
        /** a date value */
        DATE,
        /** a decimal value */
        DECIMAL,
        /** a amount value <code>###.##</code> */
        AMOUNT,
        /** hardcoded value */
        HARDCODE,
        /** a string value with a attribute */
        TEXT_ATTR_SCHEME,
        /** a decimal value with a attribute */
        DECIMAL_ATTR_UNIT,
        /** a string value with a attribute for the list */
        TEXT_ATTR_LIST,

        /** a string value for the default attribute */
        ATTR_SCHEME,
        /** a string value for the default attribute */
        ATTR_UNIT,
        /** a string value for the default attribute */
        ATTR_LIST,
        /** a string value for the default attribute */
        ATTR_LIST_VERSION,
        /** a string value for the default attribute */
        ATTR_MIME,
        /** a string value for the default attribute */
        ATTR_FILENAME
    }
}
