package com.inet.facturx;

import com.inet.facturx.error.FacturXErrorCode;
import com.inet.facturx.problemfinder.FacturValidateRule;
import com.inet.facturx.profiles.FacturModelNodeImpl;
import com.inet.facturx.profiles.FacturProfileModelImpl;
import com.inet.facturx.profiles.FacturProfileProvider;
import com.inet.facturx.profiles.ModelPathImpl;
import com.inet.invoice.InvoicePlugin;
import com.inet.report.BaseUtils;
import com.inet.report.FacturXSettings;
import com.inet.report.Field;
import com.inet.report.GroupField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.factur.FacturWriter;
import com.inet.report.renderer.factur.FieldManager;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.ProfileLevel;
import com.inet.report.renderer.factur.model.Validator.ValidationError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects the field values of a report and builds the Factur-X XML.
 */
public class FacturXBuilder implements FacturWriter {

  /**
   * Keys are node names as mapped in the settings. A name like BT-51#1 addresses a numbered copy
   * of a repeating group.
   */
  private final Map<String, Field> fieldsByName;

  /** Map from a model node to its source field. */
  private final Map<FacturModelNode, Field> nodeFields;

  /** Nodes that are part of the line item section. */
  private final LinkedHashSet<FacturModelNode> lineItemNodes;

  /** Line item values of each row, keyed by model node. */
  private final ArrayList<Map<FacturModelNode, Object>> rowMaps = new ArrayList<>();

  /** Header values, keyed by model node. */
  private final Map<FacturModelNode, Object> headerValues = new HashMap<>();

  /** Set of repeating business groups whose values are collected per row. */
  private final Set<FacturModelNode> groupNodes = new HashSet<>();

  /** Model nodes -> owning repeating group node. */
  private final Map<FacturModelNode, FacturModelNode> keyToGroup = new HashMap<>();

  /** Collected rows per group node (only for repeating groups). */
  private final Map<FacturModelNode, List<Map<FacturModelNode, Object>>> groupRows = new HashMap<>();

  private FieldManager fieldManager;

  private FacturProfileModelImpl profileModel;

  private boolean skipValidation;

  /**
   * 0 without a data group, otherwise the field index plus one. For example, field index 2 gives
   * 3.
   */
  private final int dataGroupIndex;

  /**
   * The instance can only be used once because it caches the values of the data provider
   */
  public FacturXBuilder(@Nonnull FacturXSettings settings, @Nonnull FieldManager fieldManager, boolean skipValidation)
                                                  throws ReportException {
    this.fieldsByName = settings.getFields();
    this.nodeFields = new HashMap<>();
    this.lineItemNodes = new LinkedHashSet<>();
    this.skipValidation = skipValidation;
    this.fieldManager = fieldManager;
    ProfileLevel profile = settings.getProfile();
    // PEPPOL has no model of its own here and is built with the COMFORT model.
    if (profile == ProfileLevel.PEPPOL) {
      profile = ProfileLevel.COMFORT;
    }
    profileModel = new FacturProfileProvider().loadProfile(profile);
    for (String nodeName : fieldsByName.keySet()) {
      FacturModelNode node = profileModel.getNode(ModelPathImpl.createSearchPath(nodeName));
      // names with a node number like BT-51#1 are searched in a numbered copy of the repeating group
      if (node == null && nodeName.contains("#")) {
        // Only the first '#' splits the name. A non-numeric number is logged and treated as 0.
        int index = nodeName.indexOf('#');
        String businessTerm = nodeName.substring(0, index);
        String number = nodeName.substring(index + 1);
        int nodenumber = 0;
        try {
          nodenumber = Integer.valueOf(number);
        } catch (NumberFormatException e) {
          InvoicePlugin.LOGGER.error("Node number is not a number " + nodeName);
        }
        FacturModelNode parent = profileModel.getNode(ModelPathImpl.createSearchPath(businessTerm));
        List<String> terms = parent == null ? null : parent.getBusinessTerms();
        if (terms != null && terms.size() > 0) {
          // Walks up to the nearest ancestor whose first business term starts with "BG", passing
          // ancestors without terms. A numbered copy is searched only if that group may repeat.
          // Otherwise the node stays null and the name is skipped below.
          while ((terms == null || terms.isEmpty() || !terms.get(0).startsWith("BG")) && node == null) {
            parent = parent.getParent();
            if (parent == null) {
              break;
            }
            terms = parent.getBusinessTerms();
            if (terms != null && terms.size() > 0 && terms.get(0).startsWith("BG")) {
              // is the number of occurences more then 1?
              if (parent.getMaxOccurrence() > 1) {
                // create a copy with the correct number of line items
                parent = ((FacturModelNodeImpl)parent).copyNumbered(nodenumber);
                // search for the child in the copied group
                node = findNodeByPath(parent, businessTerm);
              }
              break;
            }
          }
        }
      }
      // Unresolvable names are logged and skipped, so one bad mapping does not stop the whole
      // build.
      if (node == null) {
        InvoicePlugin.LOGGER.error("Node with the id could not be found: " + nodeName);
        continue;
      }
      Field field = fieldsByName.get(nodeName);
      nodeFields.put(node, field);

      // Everything under IncludedSupplyChainTradeLineItem is collected per row in rowMaps.
      if (isLineItemNode(node)) {
        lineItemNodes.add(node);
      }
    }
    for (Entry<FacturModelNode, Field> entry : nodeFields.entrySet()) {
      FacturModelNode node = entry.getKey();
      // nodes without a node number that belong to a repeating business group
      if (node.getNodeNumber() == 0 && !lineItemNodes.contains(node)) {
        FacturModelNode businessGroup = findBusinessGroupParent(node);
        if (businessGroup == null || businessGroup.getMaxOccurrence() <= 1 || hasIndexedFields(businessGroup)) {
          continue;
        }
        groupNodes.add(businessGroup);
        keyToGroup.put(node, businessGroup);
      }
    }
    // Each group list starts with one empty map. nextRow fills the last map and then appends a
    // fresh one, so the list always ends with an empty map.
    for (FacturModelNode g : groupNodes) {
      groupRows.put(g, new ArrayList<>());
      groupRows.get(g).add(new HashMap<>());
    }
    // set the specification identifier
    FacturModelNode specIdentifier = profileModel
                                                  .getNode(new ModelPathImpl(
                                                      "CrossIndustryInvoice.ExchangedDocumentContext.GuidelineSpecifiedDocumentContextParameter.ID"));
    // The specification identifier is always written, whatever fields are mapped.
    headerValues.put(specIdentifier, profileModel.getLevel().specIdentifier);
    GroupField dataGroup = settings.getDataGroup();
    dataGroupIndex = dataGroup == null ? 0 : fieldManager.getFieldIndex(dataGroup) + 1;
  }

  /**
   * Depth-first search comparing no-hash paths; the first match wins. If the last segment of
   * businessTerm starts with a digit, it is dropped before comparing. For example, "A.B.2" is
   * compared as "A.B".
   */
  private @Nullable FacturModelNode findNodeByPath(@Nonnull FacturModelNode node, @Nonnull String businessTerm) {
    String noHashName = node.getPath().getNoHashName();
    int pointIndex = businessTerm.lastIndexOf(".");
    String checkTerm = businessTerm;
    if (Character.isDigit(businessTerm.charAt(pointIndex + 1))) {
      checkTerm = businessTerm.substring(0, pointIndex);
    }
    if (noHashName.equals(checkTerm)) {
      return node;
    }
    for (FacturModelNode child : node.getChildren()) {
      FacturModelNode foundNode = findNodeByPath(child, businessTerm);
      if (foundNode != null) {
        return foundNode;
      }
    }
    return null;
  }

  /**
   * Walk up the parent chain and return the first ancestor that carries a
   * business-group term (id starting with {@code "BG"}). Returns {@code null}
   * when no such ancestor exists.
   */
  private @Nullable FacturModelNode findBusinessGroupParent(@Nullable FacturModelNode node) {
    FacturModelNode parent = node != null ? node.getParent() : null;
    while (parent != null) {
      List<String> terms = parent.getBusinessTerms();
      if (terms != null && !terms.isEmpty() && terms.get(0) != null && terms.get(0).startsWith("BG")) {
        return parent;
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * Tries to find the key node of a repeating group. Of the nodes that are no amount,
   * the one with the fewest distinct values above one is choosen. Otherwise the first
   * node of the group that is no amount, or else the first node of the group is used.
   */
  private @Nullable FacturModelNode findGroupKey(@Nonnull FacturModelNode group) {
    // Amount nodes are never chosen as keys because they are summed when rows merge. Nodes with
    // only one distinct value are skipped because they cannot tell rows apart. For example, a node
    // with 2 distinct values beats one with 5, and ties go to the first in iteration order.
    List<Map<FacturModelNode, Object>> rows = groupRows.get(group);
    // Count set of distinct values per node across all rows
    Map<FacturModelNode, Set<Object>> distinctValuesForNodes = new LinkedHashMap<>();
    for (Entry<FacturModelNode, FacturModelNode> entry : keyToGroup.entrySet()) {
      FacturModelNode owningNode = entry.getValue();
      if (owningNode == group) {
        if (!entry.getKey().getName().endsWith("Amount")) {
          distinctValuesForNodes.put(entry.getKey(), new HashSet<>());
        }
      }
    }
    // collect the distinct values of each node
    for (Map<FacturModelNode, Object> row : rows) {
      if (row.isEmpty()) {
        continue;
      }
      for (Entry<FacturModelNode, Object> entry : row.entrySet()) {
        Set<Object> rowValues = distinctValuesForNodes.get(entry.getKey());
        if (rowValues != null) {
          rowValues.add(entry.getValue());
        }
      }
    }

    // use the node with the fewest distinct values above one
    FacturModelNode mainKey = null;
    int mainValue = Integer.MAX_VALUE;
    for (Entry<FacturModelNode, Set<Object>> entry : distinctValuesForNodes.entrySet()) {
      int size = entry.getValue().size();
      if (size > 1 && size < mainValue) {
        mainValue = size;
        mainKey = entry.getKey();
      }
    }
    if (mainKey == null) {
      // try to identify key by given mapping
      // if it is no Amount value
      for (Entry<FacturModelNode, FacturModelNode> entry : keyToGroup.entrySet()) {
        if (entry.getValue() == group) {
          // only when the field really is no amount field
          if (!entry.getKey().getName().endsWith("Amount")) {
            return entry.getKey();
          }
        }
      }
      for (Entry<FacturModelNode, FacturModelNode> entry : keyToGroup.entrySet()) {
        if (entry.getValue() == group) {
          return entry.getKey();
        }
      }
    }
    return mainKey;
  }

  /**
   * Check if a field name with a node number (e.g. BT-51#1) starts with the path of the given group.
   */
  private boolean hasIndexedFields(@Nonnull FacturModelNode group) {
    String groupName = group.getPath().getNoHashName();
    for (String fieldName : fieldsByName.keySet()) {
      if (fieldName.contains("#") && fieldName.startsWith(groupName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null when either side is null or not numeric, so the caller keeps the old value.
   */
  private static @Nullable Object addValues(@Nullable Object val1, @Nullable Object val2) {
    if (val1 == null || val2 == null) {
      return null;
    }
    try {
      return toBigDecimal(val1).add(toBigDecimal(val2));
    } catch (@SuppressWarnings("unused") NumberFormatException e) {
      return null;
    }
  }

  private static BigDecimal toBigDecimal(@Nonnull Object value) {
    if (value instanceof BigDecimal) {
      return (BigDecimal)value;
    } else if (value instanceof Number) {
      // Non-BigDecimal numbers pass through double. For example, Integer 5 becomes 5.0.
      return BigDecimal.valueOf(((Number)value).doubleValue());
    } else {
      // Strings are trimmed first. A non-numeric text throws NumberFormatException, which
      // addValues catches.
      return new BigDecimal(value.toString().trim());
    }
  }

  @Override
  public int dataGroup() {
    return dataGroupIndex;
  }

  @Override
  public void nextRow() throws ReportException {
    Map<FacturModelNode, Object> row = new HashMap<>();
    rowMaps.add(row);
    for (FacturModelNode node : nodeFields.keySet()) {
      Object value = fieldManager.getFieldValueByField(true, nodeFields.get(node));
      if (lineItemNodes.contains(node)) {
        if (value != null) {
          row.put(node, value);
        }
        continue;
      }
      if (keyToGroup.containsKey(node) && value != null && !value.toString().isBlank()) {
        FacturModelNode group = keyToGroup.get(node);
        List<Map<FacturModelNode, Object>> groupingValues = groupRows.get(group);
        if (!groupingValues.isEmpty()) {
          groupingValues.get(groupingValues.size() - 1).put(node, value);
        }
      }
    }
    // Opens the next row map for every group, so the following data row does not overwrite this
    // one.
    for (FacturModelNode group : groupNodes) {
      groupRows.get(group).add(new HashMap<>());
    }
  }

  @Override
  public byte[] build() throws ReportException {
    // Output order is header values, then repeating groups, then line items. Validation runs after
    // the XML is complete.
    try {
      // Locate the line item parent node in the Profile Model
      FacturModelNode lineItemRootNode = findNodeByName(profileModel.getRoot(), "IncludedSupplyChainTradeLineItem");
      FacturXmlWriter xmlWriter = new FacturXmlWriter(profileModel);
      Map<FacturModelNode, Object> nonNumbered = new HashMap<>();
      // Iterate only field-backed nodes
      for (FacturModelNode node : nodeFields.keySet()) {
        // Values are read once more here instead of being taken from collected rows.
        Object value = fieldManager.getFieldValueByField(true, nodeFields.get(node));
        if (!lineItemNodes.contains(node)) {
          if (keyToGroup.containsKey(node)) {
            // value of a repeating group, written with the group
            nonNumbered.put(node, value);
            continue;
          }
          // Plain header nodes of a group addressed by '#' fields are skipped, so they do not
          // clash with the numbered copies.
          if (node.getNodeNumber() == 0) {
            var businessGroup = findBusinessGroupParent(node);
            if (businessGroup != null && businessGroup.getMaxOccurrence() > 1 && hasIndexedFields(businessGroup)) {
              continue;
            }
          }
          // use the node here or if the node is mandatory by the parent
          if (node.getMinOccurrence() != 0 && (node.getParent() == null || node.getParent().getMinOccurrence() != 0)
              || value != null && !value.toString().isBlank()) {
            headerValues.put(node, value);
          }
        }
      }
      List<ReportException> exceptions = new ArrayList<>();
      for (FacturModelNode node : headerValues.keySet()) {
        Object value = headerValues.get(node);
        // Errors are collected rather than thrown, so every problem appears in one report.
        if (value == null) {
          // we could not read the field
          String identifier = node.getName() + " (" + node.getBusinessTerms() + ")";
          exceptions.add(ReportExceptionFactory.createReportException(FacturXErrorCode.CanReadField, identifier));
          continue;
        }
        xmlWriter.addValue(node, value);
      }
      for (FacturModelNode group : groupNodes) {
        List<Map<FacturModelNode, Object>> rows = groupRows.get(group);
        int counter = 0;
        for (Map<FacturModelNode, Object> groupValues : rows) {
          if (!groupValues.isEmpty()) {
            counter++;
          }
        }
        // Counts only rows that received at least one value.
        if (counter > 0) {
          FacturModelNode mainKey = findGroupKey(group);
          Map<Object, Map<FacturModelNode, Object>> valuesByKey = new LinkedHashMap<>();
          // the last added group values, to skip consecutive equal entries
          Map<FacturModelNode, Object> lastGroupValues = null;
          // merge all group values by key
          for (Map<FacturModelNode, Object> groupValues : rows) {
            // Consecutive identical rows are skipped, for example line rows that repeat the same
            // group value. Equal rows that are not consecutive still merge by key.
            if (groupValues.isEmpty() || groupValues.equals(lastGroupValues)) {
              // empty or same as the previous values, just ignore them
              continue;
            }
            lastGroupValues = groupValues;
            // Without a key node, the whole value map serves as the key. Rows lacking the key
            // value are dropped.
            Object key = mainKey != null ? groupValues.get(mainKey) : groupValues;
            if (key == null) {
              continue;
            }
            Map<FacturModelNode, Object> existing = valuesByKey.get(key);
            // if the key does not exist already, add values directly
            if (existing == null) {
              valuesByKey.put(key, new HashMap<>(groupValues));
              continue;
            }
            // Only Amount values that already exist are summed. For example, two rows with the
            // same key and amounts 10 and 5 give 15. Other nodes keep their first value, and nodes
            // missing from the first row are not added.
            for (Entry<FacturModelNode, Object> entry : groupValues.entrySet()) {
              Object oldValue = existing.get(entry.getKey());
              if (oldValue != null) {
                // we have a group with >1 rows with the same key
                // sum amounts
                if (entry.getKey().getName().endsWith("Amount")) {
                  Object newValue = addValues(oldValue, entry.getValue());
                  if (newValue != null) {
                    existing.put(entry.getKey(), newValue);
                  }
                }
              }
            }
          }
          // The first key fills the group node itself. Later keys go into numbered copies 1, 2, …,
          // and values whose path is not found in a copy are dropped.
          boolean firstGroup = true;
          int index = 1;
          for (Map<FacturModelNode, Object> columnValues : valuesByKey.values()) {
            if (firstGroup) {
              firstGroup = false;
              xmlWriter.addValue(group, null);
              for (Entry<FacturModelNode, Object> entry : columnValues.entrySet()) {
                xmlWriter.addValue(entry.getKey(), entry.getValue());
              }
            } else {
              var targetGroup = ((FacturModelNodeImpl)group).copyNumbered(index++);
              xmlWriter.addValue(targetGroup, null);
              for (Entry<FacturModelNode, Object> entry : columnValues.entrySet()) {
                var key = findNodeByPath(targetGroup, entry.getKey().getPath().getNoHashName());
                if (key != null) {
                  xmlWriter.addValue(key, entry.getValue());
                }
              }
            }
          }
        } else {
          // No row had values, so the group is written once with build-time values, leaving out
          // empty elements.
          xmlWriter.addValue(group, null); // Add children from header data
          for (Entry<FacturModelNode, FacturModelNode> entry : keyToGroup.entrySet()) {
            if (entry.getValue() == group) {
              FacturModelNode child = entry.getKey();
              Object value = nonNumbered.get(child);
              if (value != null && !value.toString().isBlank()) {
                // add only values if they have content, do not add empty elements
                xmlWriter.addValue(child, value);
              }
            }
          }
        }
      }
      // Every row opens a new line item. Each child's nearest repeating ancestor is opened once
      // per row so its values stay together.
      for (Map<FacturModelNode, Object> itemRow : rowMaps) {
        // Track the repeating ancestor (IncludedSupplyChainTradeLineItem or a nested repeating group)
        Set<FacturModelNode> addedGroups = new HashSet<>();
        if (lineItemRootNode != null) {
          addedGroups.add(lineItemRootNode);
          xmlWriter.addValue(lineItemRootNode, null);
        }
        for (FacturModelNode child : itemRow.keySet()) {
          FacturModelNode repeatingAncestor = findRepeatingAncestor(child);
          if (!addedGroups.contains(repeatingAncestor)) {
            addedGroups.add(repeatingAncestor);
            xmlWriter.addValue(repeatingAncestor, null);
          }
          xmlWriter.addValue(child, itemRow.get(child));
        }
      }
      // Writer errors join the read errors. Validation always runs; skipValidation only suppresses
      // reporting.
      byte[] xmldata = xmlWriter.toXml();
      exceptions.addAll(xmlWriter.getExceptions());
      List<ValidationError> errors = profileModel.getValidator().validateXML(xmldata);
      if (!skipValidation && (!exceptions.isEmpty() || !errors.isEmpty())) {
        var exceptionMessage = new StringBuilder();
        if (InvoicePlugin.LOGGER.isDebug()) {
          // The full XML is logged only at debug level.
          InvoicePlugin.LOGGER.debug("Error FacturX XML = " + new String(xmldata));
        }
        for (ReportException e : exceptions) {
          exceptionMessage.append("- ").append(e.getMessage()).append('\n');
          InvoicePlugin.LOGGER.error(e.getErrorCode() + "\t" + e.getMessage());
        }
        for (ValidationError error : errors) {
          String msg = FacturValidateRule.getMessageAndCode(profileModel, error);
          exceptionMessage.append("- ").append(msg).append('\n');
          InvoicePlugin.LOGGER.error("More FacturX checks: " + msg);
        }
        BaseUtils.error(
                        ReportExceptionFactory.createReportException(FacturXErrorCode.InvalidFacturXML,
                                                                    exceptionMessage.toString()));
      }
      return xmldata;
    } catch (Exception e) {
      throw ReportExceptionFactory.createReportExceptionWithCause(e, FacturXErrorCode.FacturError);
    }
  }

  /**
   * Check if the node is part of the line item section.
   *
   * @param node the node to check
   * @return check result
   */
  private boolean isLineItemNode(FacturModelNode node) {
    if (node == null) {
      return false;
    }
    // True for the line item node itself and for any node below it.
    if (node.getName().equals("IncludedSupplyChainTradeLineItem")) {
      return true;
    }
    return isLineItemNode(node.getParent());
  }

  /**
   * Walk up the parent chain, starting with the node itself, and return the first node
   * with maxOccurrence &gt; 1.
   *
   * @param node the node to start from
   * @return the first repeating node, or {@code null} if there is none
   */
  private @Nullable FacturModelNode findRepeatingAncestor(@Nullable FacturModelNode node) {
    if (node == null) {
      return null;
    }
    // The node itself counts when it may repeat, so a repeating child is opened as its own group.
    if (node.getMaxOccurrence() > 1) {
      return node;
    }
    return findRepeatingAncestor(node.getParent());
  }

  /**
   * Recursively search the profile model tree for a node with the given name.
   *
   * @param node the current node to inspect
   * @param name the node name to find
   * @return the matching {@link FacturModelNode}, or {@code null} if not found
   */
  private @Nullable FacturModelNode findNodeByName(@Nullable FacturModelNode node, @Nonnull String name) {
    if (node.getName().equals(name)) {
      return node;
    }
    for (FacturModelNode child : node.getChildren()) {
      FacturModelNode found = findNodeByName(child, name);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

}
