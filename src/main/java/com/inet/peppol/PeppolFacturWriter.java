package com.inet.peppol;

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
import com.inet.report.renderer.factur.model.Validator;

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

public class PeppolFacturWriter implements FacturWriter {

  private final Map<String, Field> fieldsByPath;
  private final Map<FacturModelNode, Field> nodeFields;

  private final LinkedHashSet<FacturModelNode> lineItemNodes;
  private final ArrayList<Map<FacturModelNode, Object>> lineItems = new ArrayList<>();
  private final Map<FacturModelNode, Object> fieldValues = new HashMap<>();

  /**
   * Repeating BG groups whose values are collected per row in {@link #groupRows}. A group is only
   * collected when none of the field paths below it carries an index ({@code path#N}).
   */
  private final Set<FacturModelNode> groupNodes = new HashSet<>();
  /** Maps each candidate key leaf to its repeating group. */
  private final Map<FacturModelNode, FacturModelNode> groupKeyNode = new HashMap<>();
  /** Sequential rows of values for each group; a new empty row is appended for every data row. */
  private final Map<FacturModelNode, List<Map<FacturModelNode, Object>>> groupRows = new HashMap<>();

  private FieldManager fieldManager;

  private FacturProfileModelImpl profileModel;
  private boolean lenient;

  private final int groupIndexForDetails;

  /**
   * Configure all values to write them all at once later
   *
   * @param facturXSettings the settings of the invoice
   * @param fieldManager the manager to read the field values
   * @param lenient
   *          if true, errors found while building do not cause an exception
   * @throws ReportException thrown on error
   */
  public PeppolFacturWriter(@Nonnull FacturXSettings facturXSettings, @Nonnull FieldManager fieldManager, boolean lenient) throws ReportException {
    fieldsByPath = facturXSettings.getFields();
    nodeFields = new HashMap<>();
    lineItemNodes = new LinkedHashSet<>();
    this.lenient = lenient;
    this.fieldManager = fieldManager;
    profileModel = new FacturProfileProvider().loadProfile(ProfileLevel.PEPPOL);
    for (String path : fieldsByPath.keySet()) {
      FacturModelNode node = profileModel.getNode(ModelPathImpl.createSearchPath(path));
      search: if (node == null && path.contains("#")) {
        // the path has the form idPath#number
        int hashIndex = path.indexOf('#');
        String idPath = path.substring(0, hashIndex);
        int number = 0;
        String nodeNumber = path.substring(hashIndex + 1);
        try {
          // An unparsable suffix is only logged; number stays 0.
          number = Integer.valueOf(nodeNumber);
        } catch (NumberFormatException e) {
          InvoicePlugin.LOGGER.error("Node number is not a number " + path);
        }
        FacturModelNode parentNode = profileModel.getNode(ModelPathImpl.createSearchPath(idPath));
        List<String> businessTerms = parentNode == null ? null : parentNode.getBusinessTerms();
        if (businessTerms != null && businessTerms.size() > 0) {
          // Climbs from the node of idPath to its nearest BG ancestor. The search gives up and
          // leaves node null, so the path is logged as not found, when the idPath node itself is a
          // BG node, when the nearest BG ancestor occurs at most once, or when the root is passed.
          // Ancestors without terms are passed.
          do {
            String id = businessTerms == null || businessTerms.isEmpty() ? "" : businessTerms.get(0);
            if (id.startsWith("BG")) {
              break search;
            }
            if (node != null) {
              break search;
            }
            parentNode = parentNode.getParent();
            if (parentNode == null) {
              break search;
            }
            businessTerms = parentNode.getBusinessTerms();
          } while ((businessTerms == null || businessTerms.size() <= 0 || !businessTerms.get(0).startsWith("BG") || parentNode.getMaxOccurrence() <= 1));
          // The repeating group is copied under the parsed number, and idPath is looked up inside
          // that copy, so "x.y#2" resolves to the leaf within the copy numbered 2.
          node = findNodeByPath(((FacturModelNodeImpl)parentNode).copyNumbered(number), idPath);
        }
      }
      if (node == null) {
        InvoicePlugin.LOGGER.error("Node with the id could not be found: " + path);
      } else {
        Field field = fieldsByPath.get(path);
        nodeFields.put(node, field);
        //check if is inside a line item (row) if yes store the node in the line item list
        if (isInLineItem(node)) {
          lineItemNodes.add(node);
        }
      }
    }

    // Collect repeating groups: a leaf with node number 0 outside the line items whose nearest BG
    // ancestor may occur more than once and has no indexed field paths is a candidate key of that group.
    for (Entry<FacturModelNode, Field> entry : nodeFields.entrySet()) {
      FacturModelNode node = entry.getKey();
      if (node.getNodeNumber() != 0 || lineItemNodes.contains(node)) {
        continue;
      }
      FacturModelNode group = findGroupAncestor(node);
      // Groups with indexed paths are written through their numbered copies instead of being
      // collected in rows.
      if (group != null && group.getMaxOccurrence() > 1 && !hasIndexedKeys(group)) {
        groupNodes.add(group);
        groupKeyNode.put(node, group);
      }
    }
    for (FacturModelNode group : groupNodes) {
      groupRows.put(group, new ArrayList<>());
      // Each group always ends with one open row. nextRow fills the last row and then appends a
      // new one, so the final row is always empty when build runs.
      groupRows.get(group).add(new HashMap<>()); // first row, filled from the first data row
    }

    GroupField detailsGroup = facturXSettings.getDataGroup();
    // index after the data group field, 0 if there is no data group
    groupIndexForDetails = detailsGroup == null ? 0 : fieldManager.getFieldIndex(detailsGroup) + 1;
  }

  /**
   * Searches for a node with the given path, in which the terms may also occur a second time
   * 
   * @param parentNode the parent node from which the search should start
   * @param idPath the id of the node to be searched for
   * @return the child node with the id path, or null if not found
   */
  private @Nullable FacturModelNode findNodeByPath(@Nonnull FacturModelNode parentNode, @Nonnull String idPath) {
    String path = parentNode.getPath().getNoHashName();
    int index = idPath.lastIndexOf(".");
    String endSearchPath = idPath;
    // A trailing numeric segment is dropped before comparing, e.g. "a.b.1" is matched as "a.b".
    // Without any '.', the first character is tested.
    if (Character.isDigit(idPath.charAt(index + 1))) {
      endSearchPath = idPath.substring(0, index);
    }
    if (path.equals(endSearchPath)) {
      return parentNode;
    }

    for (FacturModelNode child : parentNode.getChildren()) {
      FacturModelNode node = findNodeByPath(child, idPath);
      if (node != null) {
        return node;
      }
    }
    return null;
  }

  /**
   * Returns the nearest ancestor of the given node that represents a BT group (its business terms
   * contain a BG-* reference), or null if the node is not inside a group.
   */
  private @Nullable FacturModelNode findGroupAncestor(@Nullable FacturModelNode node) {
    FacturModelNode parent = node == null ? null : node.getParent();
    while (parent != null) {
      List<String> businessTerms = parent.getBusinessTerms();
      if (businessTerms != null && !businessTerms.isEmpty()) {
        String businessTerm = businessTerms.get(0);
        if (businessTerm != null && businessTerm.startsWith("BG")) {
          return parent;
        }
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * Chooses the merge key for a group: the non-Amount candidate key with the fewest distinct values
   * above one in the recorded rows. Falls back to the first non-Amount candidate and then to any
   * candidate of the group.
   */
  private @Nullable FacturModelNode pickGroupKey(@Nonnull FacturModelNode group) {
    List<Map<FacturModelNode, Object>> rows = groupRows.get(group);
    Map<FacturModelNode, Set<Object>> distinct = new LinkedHashMap<>();
    for (Entry<FacturModelNode, FacturModelNode> e : groupKeyNode.entrySet()) {
      if (e.getValue() == group && !e.getKey().getName().endsWith("Amount")) {
        distinct.put(e.getKey(), new HashSet<>());
      }
    }
    for (Map<FacturModelNode, Object> row : rows) {
      if (row.isEmpty()) {
        continue;
      }
      for (Entry<FacturModelNode, Object> e : row.entrySet()) {
        Set<Object> values = distinct.get(e.getKey());
        if (values != null) {
          values.add(e.getValue());
        }
      }
    }
    FacturModelNode best = null;
    int bestCount = Integer.MAX_VALUE;
    for (Entry<FacturModelNode, Set<Object>> e : distinct.entrySet()) {
      int count = e.getValue().size();
      // lowest number of distinct values that still tells rows apart
      if (count > 1 && count < bestCount) {
        bestCount = count;
        best = e.getKey();
      }
    }
    // No candidate differs between rows. The fallback takes the first match in HashMap iteration
    // order, which is not defined.
    if (best == null) {
      for (Entry<FacturModelNode, FacturModelNode> e : groupKeyNode.entrySet()) {
        if (e.getValue() == group && !e.getKey().getName().endsWith("Amount")) {
          return e.getKey();
        }
      }
      for (Entry<FacturModelNode, FacturModelNode> e : groupKeyNode.entrySet()) {
        if (e.getValue() == group) {
          return e.getKey();
        }
      }
    }
    return best;
  }

  /**
   * Adds two numeric field values as decimal amounts. Returns null if a value is null or not numeric.
   */
  private static @Nullable Object addValues(@Nullable Object value1, @Nullable Object value2) {
    if (value1 == null || value2 == null) {
      return null;
    }
    try {
      return toBigDecimal(value1).add(toBigDecimal(value2));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** Converts a number or a numeric string to a {@link BigDecimal} for exact addition. */
  private static BigDecimal toBigDecimal(@Nonnull Object value) {
    if (value instanceof BigDecimal) {
      return (BigDecimal)value;
    }
    if (value instanceof Number) {
      // Goes through double, so a Float 0.1f becomes 0.10000000149011612.
      return BigDecimal.valueOf(((Number)value).doubleValue());
    }
    return new BigDecimal(value.toString().trim());
  }

  /**
   * Returns true if a field path below the group contains an index ({@code path#N}).
   */
  private boolean hasIndexedKeys(@Nonnull FacturModelNode group) {
    // A field path counts as below the group if it continues the group's path after a '.'.
    String prefix = group.getPath().getNoHashName() + ".";
    for (String path : fieldsByPath.keySet()) {
      if (path.contains("#") && path.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int dataGroup() {
    return groupIndexForDetails;
  }

  @Override
  public void nextRow() throws ReportException {
    // Every data row adds a line, even when none of its line item values is set.
    Map<FacturModelNode, Object> row = new HashMap<>();
    lineItems.add(row);
    for (FacturModelNode node : nodeFields.keySet()) {
      Field field = nodeFields.get(node);
      Object value = fieldManager.getFieldValueByField(true, field);
      if (lineItemNodes.contains(node)) {
        if (value != null) {
          row.put(node, value);
        }
      } else if (groupKeyNode.containsKey(node)) {
        // non-blank values of group keys are stored in the current row of their group
        if (value != null && !value.toString().isBlank()) {
          FacturModelNode group = groupKeyNode.get(node);
          List<Map<FacturModelNode, Object>> rows = groupRows.get(group);
          // Never empty, because the constructor adds a first row.
          if (!rows.isEmpty()) {
            rows.get(rows.size() -1).put(node, value);
          }
        }
      }
    }
    // start a new empty row for every group
    for (FacturModelNode group : groupNodes) {
      groupRows.get(group).add(new HashMap<>());
    }
  }
  
  @Override
  public byte[] build() throws ReportException {

    try {
      findNodeByName(profileModel.getRoot(), "IncludedSupplyChainTradeLineItem");
      PeppolInvoiceWriter invoiceWriter = new PeppolInvoiceWriter(profileModel);

      // values of the group keys, written only for groups without recorded rows
      Map<FacturModelNode, Object> groupKeyValues = new HashMap<>();

      // Prepare the data - simply collect the values
      for (FacturModelNode key : nodeFields.keySet()) {
        Field field = nodeFields.get(key);
        // Header values are read once, here, so they reflect the field values at build time and
        // not those of any particular row.
        Object value = fieldManager.getFieldValueByField(true, field);

        if (lineItemNodes.contains(key)) {
          // line item values are written per line
        } else if (groupKeyNode.containsKey(key)) {
          groupKeyValues.put(key, value);
        } else if (key.getNodeNumber() == 0 && findGroupAncestor(key) != null && findGroupAncestor(key).getMaxOccurrence() > 1 && hasIndexedKeys(findGroupAncestor(key))) {
          // leaf of a repeating group with indexed paths: skipped
        } else if ((key.getMinOccurrence() == 0 || (key.getParent() != null && key.getParent().getMinOccurrence() == 0)) && (value == null || value.toString().isBlank())) {
          // optional and empty: skipped
        } else {
          fieldValues.put(key, value);
        }
      }

      // Write all header values
      List<ReportException> exceptions = new ArrayList<>();

      for (FacturModelNode key : fieldValues.keySet()) {
        Object value = fieldValues.get(key);
        // A missing required value is collected as a CanReadField error instead of being written.
        if (value == null) {
          String message = key.getName() + " (" + key.getBusinessTerms() + ")";
          ReportException reportException = ReportExceptionFactory.createReportException(FacturXErrorCode.CanReadField, new Object[] { message });
          exceptions.add(reportException);
        } else {
          invoiceWriter.addValue(key, value);
        }
      }

      // Write the repeating groups: rows with the same key value are merged into one entry,
      // the Amount values of merged rows are added.
      for (FacturModelNode group : groupNodes) {
        List<Map<FacturModelNode, Object>> rows = groupRows.get(group);
        int userRows = 0;
        for (Map<FacturModelNode, Object> row : rows) {
          if (!row.isEmpty()) {
            userRows++;
          }
        }

        // No row recorded a key value, so the values read at build time are written instead.
        if (userRows > 0) {
          FacturModelNode keyLeaf = pickGroupKey(group);
          // merged rows by the value of the key leaf (or by the whole row if there is no key leaf);
          // consecutive equal rows are skipped
          Map<Object, Map<FacturModelNode, Object>> merged = new LinkedHashMap<>();
          Map<FacturModelNode, Object> prev = null;
          for (Map<FacturModelNode, Object> row : rows) {
            // prev is the last non-empty row that was kept, so only directly repeated identical
            // rows are dropped. Equal rows separated by another row are merged by key below.
            if (row.isEmpty() || row.equals(prev)) {
              continue;
            }
            prev = row;
            // Without a key leaf the whole row map is its own key, so only exactly equal rows
            // merge.
            Object keyValue = keyLeaf != null ? row.get(keyLeaf) : row;
            if (keyValue == null) {
              // Rows that have no value for the key leaf are dropped.
              continue;
            }
            Map<FacturModelNode, Object> merge = merged.get(keyValue);
            if (merge == null) {
              merged.put(keyValue, new HashMap<>(row));
            } else {
              // Example: rows {Id=A, Amount=10}, {Id=B, Amount=5}, {Id=A, Amount=2.5} give the
              // entries A with 12.5 and B with 5.
              for (Entry<FacturModelNode, Object> f : row.entrySet()) {
                Object mergeValue = merge.get(f.getKey());
                // Only Amount leaves already present in the first merged row are summed. Other
                // values of later rows are ignored. A non-numeric addend keeps the earlier sum.
                if (mergeValue != null && f.getKey().getName().endsWith("Amount")) {
                  Object sum = addValues(mergeValue, f.getValue());
                  if (sum != null) {
                    merge.put(f.getKey(), sum);
                  }
                }
              }
            }
          }
          for (Map<FacturModelNode, Object> row : merged.values()) {
            // The key leaf differs from row to row and is written first, so each merged row starts
            // its own instance of the group.
            if (keyLeaf != null) {
              invoiceWriter.addValue(keyLeaf, row.get(keyLeaf));
            }
            for (Entry<FacturModelNode, Object> f : row.entrySet()) {
              if (f.getKey() != keyLeaf) {
                invoiceWriter.addValue(f.getKey(), f.getValue());
              }
            }
          }
        } else {
          // no recorded rows: write the non-blank key values of the group
          for (Entry<FacturModelNode, FacturModelNode> entry : groupKeyNode.entrySet()) {
            if (entry.getValue() == group) {
              FacturModelNode key = entry.getKey();
              Object value = groupKeyValues.get(key);
              if (value != null && !value.toString().isBlank()) {
                invoiceWriter.addValue(key, value);
              }
            }
          }
        }
      }

      // Write all values with lines
      for (Map<FacturModelNode, Object> line : lineItems) {
        invoiceWriter.startLine();
        for (Entry<FacturModelNode, Object> entry : line.entrySet()) {
          invoiceWriter.addValue(entry.getKey(), entry.getValue());
        }
        invoiceWriter.endLine();
      }

      // Build the xml
      byte[] xml = invoiceWriter.buildXml();
      exceptions.addAll(invoiceWriter.getExceptions());

      List<Validator.ValidationError> validationErrors = profileModel.getValidator().validateXML(xml);
      // In lenient mode the XML is returned despite collected errors or validation failures.
      if (!lenient && (!exceptions.isEmpty() || !validationErrors.isEmpty())) {
        StringBuilder details = new StringBuilder();
        if (InvoicePlugin.LOGGER.isDebug()) {
          InvoicePlugin.LOGGER.debug("Error Peppol XML = " + new String(xml));
        }
        for (ReportException e : exceptions) {
          details.append("- ").append(e.getMessage()).append('\n');
          InvoicePlugin.LOGGER.error(e.getErrorCode() + "\t" + e.getMessage());
        }
        for (Validator.ValidationError error : validationErrors) {
          String text = FacturValidateRule.getMessageAndCode(profileModel, error);
          details.append("- ").append(text).append('\n');
          InvoicePlugin.LOGGER.error("More Peppol checks: " + text);
        }
        BaseUtils.error(ReportExceptionFactory.createReportException(FacturXErrorCode.InvalidFacturXML, new Object[] { details.toString() }));
      }
      return xml;
    }
    catch (Exception e) {
      // Every exception from the try block, including a ReportException, is wrapped again with
      // FacturError as its cause.
      throw ReportExceptionFactory.createReportExceptionWithCause(e, FacturXErrorCode.FacturError, new Object[0]);
    }
  }

  private boolean isInLineItem(FacturModelNode node) {
    if (node == null) {
      return false;
    }

    // True if the node or any of its ancestors is the line item node.
    if (node.getName().equals("IncludedSupplyChainTradeLineItem")) {
      return true;
    }
    return isInLineItem(node.getParent());
  }

  private @Nullable FacturModelNode findNodeByName(@Nullable FacturModelNode parent, @Nonnull String id) {
    if (parent.getName().equals(id)) {
      return parent;
    }

    for (FacturModelNode child : parent.getChildren()) {
      FacturModelNode node = findNodeByName(child, id);
      if (node != null) {
        return node;
      }
    }
    return null;
  }
}
