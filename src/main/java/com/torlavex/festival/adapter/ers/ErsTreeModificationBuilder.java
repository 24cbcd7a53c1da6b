/*
 * Writes ERS request fragments for soft delete, undelete, purge and move operations, and later
 * applies the server's replies to the local object manager. Each write method appends to a stream
 * the caller supplies and returns one of four shared, stateless updaters. That updater's
 * handleResult routes the response iterator into the matching private update method. Soft delete,
 * undelete and purge send a single-guid data set for the operation's primary object, while move
 * sends the new parent and position. The soft delete, undelete and purge updaters log a warning
 * when the reply lacks what they need.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.operations.MoveTreeOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.Collections;
import java.util.List;

/**
 * Writes soft delete, undelete, purge and move requests and applies their results.
 */
public class ErsTreeModificationBuilder {
  /**
   * Emits a DATA_SET holding one OBJECT element whose guid attribute is the primary object's guid.
   * The element is opened and closed here, so the stream's nesting level is unchanged afterwards.
   */
  public ErsCommandUpdater writeSoftDelete( ErsStream stream, Operation operation ) {
    stream.openElement(ErsConstants.Element.DATA_SET);
    List<Guid> guidList = Collections.singletonList(operation.getPrimaryObject().getGuid());
    stream.writeGuidList(ErsConstants.Element.OBJECT, guidList);
    stream.closeElement();
    return softDeleteUpdater;
  }
  
  /**
   * Collects the DATA_SET guid list and the soft delete set name before changing anything.
   * Example: a DATA_SET of g1,g2 and a first DELETE_DATA_SET entry with set "s" and root g1 give
   * g1 its guid and set "s" in the loop; then g1 and g2 both get "s" and the list goes to
   * notifyServerGuids.
   */
  private static void updateSoftDelete( XmlResultIterator iterator, ObjectManager objectManager ) {
    GuidList list = null;
    String softDeleteSet = null;
    
    XmlResultIterator resultSetIterator = iterator.getChildIterator();
    while (resultSetIterator.hasElement()) {
      switch (ErsConstants.Element.getElement(resultSetIterator.getElementName())) {
        case DATA_SET:
          list = ErsXmlUtils.getGuidList(resultSetIterator);
          break;
        case DELETE_DATA_SET:
          // Only the first entry of the deletion data set is read.
          XmlResultIterator deletionDataSetIterator = resultSetIterator.getChildIterator();
          while (deletionDataSetIterator.hasElement()) {
            softDeleteSet = deletionDataSetIterator.getAttribute(ErsConstants.Attribute.SOFT_DELETE_SET);
            // The root object, if it is found locally, has its remote counterpart's guid set from
            // the reply before its soft delete set is stored.
            Guid theGuid = ErsXmlUtils.getMandatoryAttributeGuid(deletionDataSetIterator, ErsConstants.Attribute.ROOT);
            HierarchyObject obj = objectManager.find(theGuid);
            if (obj != null) {
              RemoteObject ro = InterfaceBroker.getRemoteObject(obj);
              ro.setGuid(theGuid);
              obj.setSoftDeleteSet(softDeleteSet);
            }
            break;
          }
          break;
      }
      resultSetIterator.getNext();
    }
    
    // Both parts are required. A missing DATA_SET, an empty DELETE_DATA_SET, or an entry without
    // the SOFT_DELETE_SET attribute leaves softDeleteSet or list null, so nothing is marked and
    // only a warning is logged.
    if ((list != null) && (softDeleteSet != null)) {
      // Guids with no local object are skipped here, but the full list is still passed to
      // notifyServerGuids.
      for (Object element : (List<?>)list) {
        Guid guid = (Guid)element;
        HierarchyObject obj = objectManager.find(guid);
        if (obj != null) {
          obj.setSoftDeleteSet(softDeleteSet);
        }
      }
      
      objectManager.notifyServerGuids(list);
    }
    else {
      LogSystem.warn(
        ErsTreeModificationBuilder.class,
        "Empty or unrecognized results in updateSoftDelete");
    }
  }
  
  /**
   * Same request shape as a soft delete; only the returned updater differs.
   */
  public ErsCommandUpdater writeUndelete( ErsStream stream, Operation operation ) {
    stream.openElement(ErsConstants.Element.DATA_SET);
    List<Guid> guidList = Collections.singletonList(operation.getPrimaryObject().getGuid());
    stream.writeGuidList(ErsConstants.Element.OBJECT, guidList);
    stream.closeElement();
    return undeleteUpdater;
  }
  
  /**
   * Each DATA_SET overwrites list, so if several appear only the last one is applied. Objects that
   * are found have their soft delete set cleared to null.
   */
  private static void updateUndelete( XmlResultIterator iterator, ObjectManager objectManager ) {
    GuidList list = null;
    
    XmlResultIterator resultSetIterator = iterator.getChildIterator();
    while (resultSetIterator.hasElement()) {
      if (ErsConstants.Element.getElement(resultSetIterator.getElementName()) == ErsConstants.Element.DATA_SET) {
        list = ErsXmlUtils.getGuidList(resultSetIterator);
      }
      resultSetIterator.getNext();
    }
    
    if (list == null) {
      LogSystem.warn(
        ErsTreeModificationBuilder.class,
        "Empty or unrecognized results in updateUndelete");
    }
    else {
      for (Object element : (List<?>)list) {
        Guid guid = (Guid)element;
        HierarchyObject obj = objectManager.find(guid);
        if (obj != null) {
          obj.setSoftDeleteSet(null);
        }
      }
    }
  }
  
  public ErsCommandUpdater writePurge( ErsStream stream, Operation operation ) {
    stream.openElement(ErsConstants.Element.DATA_SET);
    List<Guid> guidList = Collections.singletonList(operation.getPrimaryObject().getGuid());
    stream.writeGuidList(ErsConstants.Element.OBJECT, guidList);
    stream.closeElement();
    return purgeUpdater;
  }
  
  /**
   * Unlike undelete, purge leaves local objects untouched and only reports the returned guids to
   * notifyServerGuids; the last DATA_SET wins.
   */
  private static void updatePurge( XmlResultIterator iterator, ObjectManager objectManager ) {
    GuidList list = null;
    
    XmlResultIterator resultSetIterator = iterator.getChildIterator();
    while (resultSetIterator.hasElement()) {
      if (ErsConstants.Element.getElement(resultSetIterator.getElementName()) == ErsConstants.Element.DATA_SET) {
        list = ErsXmlUtils.getGuidList(resultSetIterator);
      }
      resultSetIterator.getNext();
    }
    
    if (list == null) {
      LogSystem.warn(
        ErsTreeModificationBuilder.class,
        "Empty or unrecognized results in updatePurge");
    }
    else {
      objectManager.notifyServerGuids(list);
    }
  }
  
  public ErsCommandUpdater writeMove( ErsStream stream, Operation operation ) {
    // The cast makes this method usable only for MoveTreeOperation; any other Operation type fails
    // with ClassCastException.
    MoveTreeOperation mto = (MoveTreeOperation)operation;
    
    stream.openElement(ErsConstants.Element.MOVE_DETAILS);
    stream.writeAttribute(ErsConstants.Attribute.PARENT_ID, mto.getToParent().getGuid());
    stream.writeAttribute(ErsConstants.Attribute.POSITION, mto.getChildSequence());
    // The moved object is nested inside MOVE_DETAILS, so the two closes below must follow in this
    // order to balance the two opens.
    stream.openElement(ErsConstants.Element.OBJECT);
    stream.writeAttribute(mto.getPrimaryObject().getGuid());
    stream.closeElement(); // Object
    stream.closeElement(); // MoveDetails
    
    return moveUpdater;
  }
  
  /**
   * Each DATA_SET child's children are handed to a fresh ErsHierarchyObjectBuilder that updates
   * the objects. Other children are ignored, and no warning is logged when no DATA_SET arrives.
   */
  private static void updateMove(
                                    XmlResultIterator iterator,
                                    ObjectManager objectManager,
                                    TypeSystemAccesser typeSystemManager ) {
    XmlResultIterator resultSetIterator = iterator.getChildIterator();
    while (resultSetIterator.hasElement()) {
      switch (ErsConstants.Element.getElement(resultSetIterator.getElementName())) {
        case DATA_SET:
          ErsHierarchyObjectBuilder ersHierarchyObjectBuilder = new ErsHierarchyObjectBuilder();
          ersHierarchyObjectBuilder.updateObjects(
            resultSetIterator.getChildIterator(),
            objectManager,
            typeSystemManager);
          break;
      }
      resultSetIterator.getNext();
    }
  }
  
  /**
   * The four updaters are static and hold no state, so every builder instance returns the same
   * objects. Only moveUpdater passes typeSystemManager on.
   */
  private static final ErsCommandUpdater softDeleteUpdater = new ErsCommandUpdater() {
    @Override
    public void handleResult(
                              XmlResultIterator iterator,
                              ObjectManager objectManager,
                              TypeSystemAccesser typeSystemManager ) {
      updateSoftDelete(iterator, objectManager);
    }
  };
  
  private static final ErsCommandUpdater purgeUpdater = new ErsCommandUpdater() {
    @Override
    public void handleResult(
                              XmlResultIterator iterator,
                              ObjectManager objectManager,
                              TypeSystemAccesser typeSystemManager ) {
      updatePurge(iterator, objectManager);
    }
  };
  
  private static final ErsCommandUpdater moveUpdater = new ErsCommandUpdater() {
    @Override
    public void handleResult(
                              XmlResultIterator iterator,
                              ObjectManager objectManager,
                              TypeSystemAccesser typeSystemManager ) {
      updateMove(iterator, objectManager, typeSystemManager);
    }
  };
  
  private static final ErsCommandUpdater undeleteUpdater = new ErsCommandUpdater() {
    @Override
    public void handleResult(
                              XmlResultIterator iterator,
                              ObjectManager objectManager,
                              TypeSystemAccesser typeSystemManager ) {
      updateUndelete(iterator, objectManager);
    }
  };
}
