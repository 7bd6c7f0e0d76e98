/*
 * Tests LiveShowListModel, its ListModelWrapper views and ListRenderer, using a small Item that
 * has name, description and background getters and fires property changes. Events records data
 * events as lines, so expected sequences can be compared whole. The first test checks one model
 * and one wrapper against the same sequence, the second checks how a removal moves each wrapper's
 * own selection, and the third renders items and nulls through getters chosen by name.
 */
package Tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.Test;

import Tools.LiveShowListTools.ListModelWrapper;
import Tools.LiveShowListTools.ListRenderer;
import Tools.LiveShowListTools.LiveShowListModel;

class LiveShowListToolsTest
{
  /** An element with a name, a description, a background and property change support. */
  public static class Item
  {
    /**
     * Lets a model observe this item; rename fires through it.
     */
    private final PropertyChangeSupport m_PropertyChangeSupport = new PropertyChangeSupport(this);
    private final String m_Name;

    public Item(String p_Name) { m_Name = p_Name; }
    public String getName() { return m_Name; }
    public String getDescription() { return "about " + m_Name; }
    public Color getBackground() { return Color.ORANGE; }
    public void addPropertyChangeListener(PropertyChangeListener p_Listener) { m_PropertyChangeSupport.addPropertyChangeListener(p_Listener); }
    public void removePropertyChangeListener(PropertyChangeListener p_Listener) { m_PropertyChangeSupport.removePropertyChangeListener(p_Listener); }
    /**
     * An old value of null makes the change fire even though the name is unchanged, because the
     * support skips only equal non-null values.
     */
    void rename() { m_PropertyChangeSupport.firePropertyChange("name", null, m_Name); }
  }

  /** Records each data event as a line. */
  static class Events implements ListDataListener
  {
    final ArrayList<String> m_Events = new ArrayList<String>();

    /**
     * Only the first index of each event is kept.
     */
    public void intervalAdded(ListDataEvent p_Event) { m_Events.add("added " + p_Event.getIndex0()); }
    public void intervalRemoved(ListDataEvent p_Event) { m_Events.add("removed " + p_Event.getIndex0()); }
    public void contentsChanged(ListDataEvent p_Event) { m_Events.add("changed " + p_Event.getIndex0()); }
  }

  @Test
  void sharesOneElementListAndReportsItsChanges()
  {
    Item o_A = new Item("a"), o_B = new Item("b"), o_C = new Item("c");
    LiveShowListModel<Item> o_Model = new LiveShowListModel<Item>(o_A);
    ListModelWrapper<Item> o_Wrapper = new ListModelWrapper<Item>(o_Model);
    Events o_ModelEvents = new Events(), o_WrapperEvents = new Events();
    o_Model.addListDataListener(o_ModelEvents);
    o_Wrapper.addListDataListener(o_WrapperEvents);

    assertTrue(o_Model.add(o_A));
    assertTrue(o_Model.add(o_B));
    assertTrue(o_Model.add(0, o_C));
    // Index 9 is past the end of three elements, so the insert is refused rather than thrown.
    assertFalse(o_Model.add(9, o_C));
    assertEquals(List.of(o_C, o_A, o_B), o_Model.toArrayList());
    assertArrayEquals(new Object[] {o_C, o_A, o_B}, o_Model.toAray());
    assertSame(o_B, o_Wrapper.getElementAt(2));
    assertEquals(1, o_Wrapper.getIndexOf(o_A));
    // Index 3 is past the end and gives null, not an exception.
    assertNull(o_Model.get(3));

    o_B.rename();
    assertTrue(o_Model.remove(o_A));
    assertFalse(o_Model.remove(o_A));
    // A removed element is no longer observed.
    o_A.rename();
    // A null element is held, and its removal by the clear is reported.
    assertTrue(o_Model.add((Item) null));
    o_Model.clear();
    // Traced: "added 1" is o_B behind o_A, "added 0" is o_C at the front, "changed 2" is o_B's
    // rename at its row, "removed 1" is o_A, and "added 2" is the null. The clear then removes
    // rows 2, 1 and 0 from the end. Adding o_A records no row event here, and neither does o_A's
    // rename after its removal.
    List<String> o_Expected = List.of("added 1", "added 0", "changed 2", "removed 1", "added 2", "removed 2", "removed 1", "removed 0");
    assertEquals(o_Expected, o_ModelEvents.m_Events);
    // The wrapper passes each model event on to its own listeners, so both logs are identical.
    assertEquals(o_Expected, o_WrapperEvents.m_Events);

    // After close neither listeners nor wrappers hear of the list.
    o_Model.add(o_B);
    // The add before the close is the ninth event, and the add after it reaches no listener.
    o_Model.close();
    o_Model.add(o_C);
    assertEquals(9, o_ModelEvents.m_Events.size());
    assertEquals(9, o_WrapperEvents.m_Events.size());
    // The wrapper reports one row, o_B, although o_C was added after the close.
    assertEquals(1, o_Wrapper.getSize());
  }

  @Test
  void movesAWrappersSelectionWhenItsElementIsRemoved()
  {
    Item o_A = new Item("a"), o_B = new Item("b"), o_C = new Item("c");
    LiveShowListModel<Item> o_Model = new LiveShowListModel<Item>();
    o_Model.add(o_A);
    o_Model.add(o_B);
    o_Model.add(o_C);
    ListModelWrapper<Item> o_Wrapper = new ListModelWrapper<Item>(o_Model);
    ListModelWrapper<Item> o_WrapperOther = new ListModelWrapper<Item>(o_Model);
    Events o_WrapperEvents = new Events();
    o_Wrapper.addListDataListener(o_WrapperEvents);
    // Each wrapper holds its own selection over the shared model.
    o_Wrapper.setSelectedItem(o_A);
    o_WrapperOther.setSelectedItem(o_C);

    // The selected first element gives way to the next one.
    o_Wrapper.removeElementAt(0);
    // Removing row 0 moves the selection from o_A to o_B, which is now row 0, while the other
    // wrapper keeps o_C.
    assertSame(o_B, o_Wrapper.getSelectedItem());
    assertSame(o_C, o_WrapperOther.getSelectedItem());
    // A selected later element gives way to the one before it; another view falls back to the first.
    o_Wrapper.setSelectedItem(o_C);
    // [o_B, o_C] loses row 1, and both selections land on o_B, the only element left.
    o_Wrapper.removeElementAt(1);
    assertSame(o_B, o_Wrapper.getSelectedItem());
    assertSame(o_B, o_WrapperOther.getSelectedItem());
    // Removing the last element leaves both selections null.
    o_Model.remove(o_B);
    assertNull(o_Wrapper.getSelectedItem());
    assertNull(o_WrapperOther.getSelectedItem());
    // Each change through the wrapper reaches its listeners once.
    o_Wrapper.insertElementAt(o_A, 0);
    // "removed 0" is o_A, "removed 1" is o_C, the next "removed 0" is o_B removed through the
    // model, and "added 0" is o_A's insert; each appears once, although it passes through both
    // model and wrapper.
    assertEquals(List.of("removed 0", "removed 1", "removed 0", "added 0"), o_WrapperEvents.m_Events);
  }

  @Test
  void rendersThroughTheNamedGettersAndTheNullLabel()
  {
    JList<Item> o_List = new JList<Item>();
    ListRenderer o_Renderer = new ListRenderer();
    // The default renderer takes the text from the name, the tooltip from the description and the
    // background from the item.
    JLabel o_Label = (JLabel) o_Renderer.getListCellRendererComponent(o_List, new Item("a"), 0, false, false);
    assertEquals("a", o_Label.getText());
    assertEquals("about a", o_Label.getToolTipText());
    assertEquals(Color.ORANGE, o_Label.getBackground());
    // The foreground is the list's own.
    assertEquals(o_List.getForeground(), o_Label.getForeground());

    o_Label = (JLabel) o_Renderer.getListCellRendererComponent(o_List, null, 0, false, false);
    // A null value shows "---" until setNullLabel changes it.
    assertEquals("---", o_Label.getText());
    // Only the text, tooltip and background set here are checked.
    o_Renderer.setNullLabel(null, null, "none", "nothing", -1, Color.RED, null);
    o_Label = (JLabel) o_Renderer.getListCellRendererComponent(o_List, null, 0, false, false);
    assertEquals("none", o_Label.getText());
    assertEquals("nothing", o_Label.getToolTipText());
    assertEquals(Color.RED, o_Label.getBackground());

    // The constructor's first argument names the getter used for the text.
    o_Label = (JLabel) new ListRenderer("getDescription", null).getListCellRendererComponent(o_List, new Item("b"), 0, false, false);
    assertEquals("about b", o_Label.getText());
    // A getter name that the class lacks gives empty text rather than an error.
    o_Label = (JLabel) new ListRenderer("getMissing", null).getListCellRendererComponent(o_List, new Item("b"), 0, false, false);
    assertEquals("", o_Label.getText());
  }
}
