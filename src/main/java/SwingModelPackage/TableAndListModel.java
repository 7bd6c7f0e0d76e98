package SwingModelPackage;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

public class TableAndListModel
{
  /**
   * A Swing list model over one element list. A JList that shows it sees each add and clear.
   */
  public static class ListModel<T> extends AbstractListModel<T>
  {
    private final ArrayList<T> m_Elements = new ArrayList<T>();
    private final boolean m_AllowDuplicates;

    /**
     * @param p_AllowDuplicates whether one element may be held twice
     */
    public ListModel(boolean p_AllowDuplicates)
    {
      m_AllowDuplicates = p_AllowDuplicates;
    }

    /**
     * An element already held is not added again unless duplicates are allowed.
     */
    public boolean add(T p_Element)
    {
      if((m_AllowDuplicates == false) && m_Elements.contains(p_Element))
      {
        return false;
      }
      m_Elements.add(p_Element);
      fireIntervalAdded(this, m_Elements.size() - 1, m_Elements.size() - 1);
      return true;
    }

    public void clear()
    {
      int intSize = m_Elements.size();
      if(intSize <= 0)
      {
        return;
      }
      m_Elements.clear();
      fireIntervalRemoved(this, 0, intSize - 1);
    }

    public int size()
    {
      return m_Elements.size();
    }

    public T get(int p_Index)
    {
      return m_Elements.get(p_Index);
    }

    @Override
    public int getSize()
    {
      return size();
    }

    @Override
    public T getElementAt(int p_Index)
    {
      return get(p_Index);
    }
  }
}
