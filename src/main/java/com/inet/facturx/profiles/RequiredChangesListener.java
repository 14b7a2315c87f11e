package com.inet.facturx.profiles;

import com.inet.report.renderer.factur.model.FacturModelNode;

import java.util.List;

/**
 * Is told which nodes of a profile model changed their required state after a node was marked as
 * used or unused. The designer of the server hands in the implementation.
 */
public interface RequiredChangesListener
{
  void requiredStateChanged( List<FacturModelNode> changedNodes );
}
