/*
 * Provides a shared list model for combo boxes and lists whose rows refresh when their elements
 * report property changes, along with per-view wrappers and a reflective cell renderer.
 * LiveShowListModel stores the elements once. When an element comes in through addElement, the
 * model registers itself as that element's PropertyChangeListener through reflection, and a later
 * change from the element becomes a contentsChanged event for its row. Each add, insert and remove
 * fires a ListDataEvent to the model's own listeners and then to each registered ListModelWrapper,
 * which relays it to its own listeners, so several views share one element list while each wrapper
 * keeps its own selection. ListRenderer draws an element by calling configurable no-argument
 * getters by name, with separate placeholder values for a null element.
 */
package Tools;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class LiveShowListTools {
	
	/**
	 * addElement keeps elements unique by equals. The selection is stored here but no event
	 * reports it. After every change, the model's own ListDataListeners are notified first and the
	 * registered wrappers second.
	 */
	public static class LiveShowListModel<T> implements ComboBoxModel, PropertyChangeListener {

		/**
		 * Backing storage shared by every wrapper. It may contain null.
		 */
		ArrayList<T> m_Elements;
		T 			 m_SelectedElement;

		/**
		 * Wrappers that relay every event. Null and duplicate entries are never added.
		 */
		ArrayList<ListModelWrapper<T>> m_ListModelWrappers;
		ArrayList<ListDataListener>    m_ListDataListeners;

		public LiveShowListModel() {
			initMembers();
		}
		public LiveShowListModel( T p_FirstElement ) {
			initMembers();
			this.addElement( p_FirstElement );
		}
		private void initMembers() {
			m_Elements = new ArrayList<> ();
			m_ListModelWrappers = new ArrayList<> ();
			m_SelectedElement = null;
			m_ListDataListeners = new ArrayList<> ();
		}
		/**
		 * The order matters. Listeners and wrappers are dropped first, so the removal events fired
		 * while emptying the list reach no one. Each element still gets the model unregistered as
		 * its PropertyChangeListener.
		 */
		public void close() {
			for ( int intListener=m_ListDataListeners.size()-1; intListener>=0; intListener-- ) {
				m_ListDataListeners.remove( intListener );
			}
			for ( int intWrapper=m_ListModelWrappers.size()-1; intWrapper>=0; intWrapper-- ) {
				ListModelWrapper o_ListModelWrapper = m_ListModelWrappers.get( intWrapper );
				removeListModelWrapper( o_ListModelWrapper );
			}
			this.removeElementsAll();
		}
		public void addListModelWrapper( ListModelWrapper<T> p_ListModelWrapper ) {
			if ( p_ListModelWrapper == null ) {
				return;
			}
			if ( m_ListModelWrappers.contains( p_ListModelWrapper ) == true ) {
				return;
			}
			m_ListModelWrappers.add( p_ListModelWrapper );
		}
		public void removeListModelWrapper( ListModelWrapper p_ListModelWrapper ) {
			if ( p_ListModelWrapper == null ) {
				return;
			}
			m_ListModelWrappers.remove( p_ListModelWrapper );
		}

		public int size() {
			return this.getSize();
		}
		@Override
		public int getSize() {
			return m_Elements.size();
		}
		public boolean contains( T p_Element ) {
			return containsElement( p_Element );
		}
		public boolean containsElement( T p_Element ) {
			return m_Elements.contains( p_Element );
		}
		public boolean add( T p_Element ) {
			return addElement( p_Element );
		}
		/**
		 * A duplicate counts as success. A new non-null element gets the model attached as its
		 * PropertyChangeListener before it is stored, and then an intervalAdded event is fired for
		 * its position.
		 */
		public boolean addElement( Object p_Element ) {


			T o_Element = null;
			try {
				if ( p_Element != null ) {
					o_Element = (T) p_Element;
				} else {
					o_Element = null;
				}
			} catch (Exception e) {
				return false;
			}
			// An element already present by equals is not added again and fires nothing. A second
			// null is treated the same way.
			if ( containsElement( o_Element ) == true ) {
				return true;
			}
			if ( o_Element != null ) {
				this.call_AddPropertyChangeListener( o_Element );
			}
			if ( m_Elements.add( o_Element ) == true ) {
				// contains was false just above, so indexOf finds the newly appended entry. For
				// example, with three elements already present the event covers 3 to 3.
				int intIndex = m_Elements.indexOf( p_Element );
				this.fireIntervalAdded( this, intIndex, intIndex );
				return true;
			}
			return false;
		}
		public boolean add( int p_Index, T p_Element ) {
			return insertElementAt( p_Element, p_Index );
		}
		/**
		 * Unlike addElement, this path does not check for duplicates and does not attach the
		 * PropertyChangeListener.
		 */
		public boolean insertElementAt( T anObject, int index ) {
			try {
				// ArrayList throws for an index below 0 or above size. The catch turns that into
				// false with no event. An index equal to size appends.
				m_Elements.add( index, anObject );
				this.fireIntervalAdded( this, index, index );
				return true;
			} catch (Exception e) {
			}
			return false;
		}
		public boolean remove( T p_Element ) {
			return removeElement( p_Element );
		}
		public boolean removeElement( Object p_Element ) {

			T o_Element = null;
			try {
				if ( p_Element != null ) {
					o_Element = (T) p_Element;
				} else {
					o_Element = null;
				}
			} catch (Exception e) {
				return false;
			}
			// The index is taken before removal so the event names the position the element
			// occupied. An element not in the list returns false and fires nothing.
			int intIndex = m_Elements.indexOf( o_Element );
			if ( intIndex < 0 ) {
				return false;
			}
			if ( o_Element != null ) {
				this.call_RemovePropertyChangeListener( o_Element );
			}
			// remove(Object) drops the first equal entry, which is the same one indexOf found.
			m_Elements.remove( o_Element );
			this.fireIntervalRemoved( this, intIndex, intIndex );

			return true;
		}

		public void remove( int p_Index ) {
			if ( ( p_Index < 0 ) || ( p_Index >= this.m_Elements.size() ) ) {
				return;
			}
			this.removeElementAt( p_Index );
		}
		/**
		 * Out-of-range indices are ignored silently. The removed element is detached from property
		 * changes, and then its former index is reported.
		 */
		public void removeElementAt( int index ) {
			if ( ( index < 0 ) || ( index >= m_Elements.size() ) ) {
				return;
			}
			// A null element is removed and reported too.
			this.call_RemovePropertyChangeListener( m_Elements.remove( index ) );
			this.fireIntervalRemoved( this, index, index );
		}
		public void clear() {
			removeElementsAll();
		}
		public void removeElementsAll() {
			int intSize = this.getSize();
			// Walks from the end so the remaining indices stay valid. Three elements fire removals
			// at 2, then 1, then 0.
			for ( int intElement=intSize-1; intElement>=0; intElement-- ) {
				this.removeElementAt( intElement );
			}
		}
		@Override
		public T getElementAt( int p_Index ) {
			return this.get( p_Index );
		}
		/**
		 * An out-of-range index returns null, which looks the same as a stored null element.
		 */
		public T get( int p_Index ) {
			if ( ( p_Index < 0 ) || ( p_Index >= m_Elements.size() ) ) {
				return null;
			}
			return m_Elements.get( p_Index );
		}
		/**
		 * Returns the live backing list. Changes made through it fire no events and skip listener
		 * registration.
		 */
		public ArrayList<T> getArrayList() {
			return m_Elements;
		}
		public int indexOf( T p_Element ) {
			return m_Elements.indexOf( p_Element );
		}
		/**
		 * getDeclaredMethod looks only at methods declared on the element's runtime class, not
		 * inherited ones. A missing or inaccessible method, or one that throws, is ignored, so
		 * such elements never trigger row updates.
		 */
		protected void call_AddPropertyChangeListener( Object p_Element ) {
			if ( p_Element == null ) {
				return;
			}
			Method o_Method = null;
			try {
				o_Method = p_Element.getClass().getDeclaredMethod( "addPropertyChangeListener" , new Class[]{PropertyChangeListener.class} );
				if ( o_Method != null ) {
					o_Method.invoke( p_Element, this );
				}
			} catch(Exception e) {
				o_Method = null;
			}
		}
		protected void call_RemovePropertyChangeListener( Object p_Element ) {
			if ( p_Element == null ) {
				return;
			}
			Method o_Method = null;
			try {
				o_Method = p_Element.getClass().getDeclaredMethod( "removePropertyChangeListener" , new Class[]{PropertyChangeListener.class} );
				if ( o_Method != null ) {
					o_Method.invoke( p_Element, this );
				}
			} catch(Exception e) {
				o_Method = null;
			}
		}
		/**
		 * Builds an Object array typed as T[], holding the elements in list order.
		 */
		public T[] toAray() {
			@SuppressWarnings( "unchecked" )
			T[] o_Array = (T[]) new Object[ this.getSize() ];
			for ( int intElement=0; intElement<this.getSize(); intElement++ ) {
				T o_Element = this.getElementAt( intElement );
				o_Array[ intElement ] =  o_Element;
			}
			return o_Array;
		}
		/**
		 * Shallow copy: the list is new but the elements are shared.
		 */
		public ArrayList<T> toArrayList() {
			@SuppressWarnings( "unchecked" )
			ArrayList<T> o_Array = (ArrayList<T>) m_Elements.clone();
			return o_Array;
		}
		public T getSelectedItem() {
			return m_SelectedElement;
		}
		/**
		 * The model's own listeners receive an event sourced from this model. Each wrapper then
		 * builds its own event from the source argument.
		 */
		public void fireContentsChanged( Object source, int index0, int index1 ) {

			ListDataEvent o_ListDataEvent = new ListDataEvent( this
					                                         , ListDataEvent.CONTENTS_CHANGED
					                                         , index0
					                                         , index1
					                                         );
			for ( int intListener=0; intListener<m_ListDataListeners.size(); intListener++ ) {
				ListDataListener o_Listener = m_ListDataListeners.get( intListener );
				o_Listener.contentsChanged( o_ListDataEvent );
			}
			for (int intSingleModel=0; intSingleModel<m_ListModelWrappers.size(); intSingleModel++ ) {
				ListModelWrapper o_ListModelWrapper = m_ListModelWrappers.get( intSingleModel );
				o_ListModelWrapper.fireContentsChanged( source, index0, index1 );
			}
		}
		protected void fireIntervalAdded( Object source, int index0, int index1 ) {

			ListDataEvent o_ListDataEvent = new ListDataEvent( this
					                                    , ListDataEvent.INTERVAL_ADDED
					                                    , index0
					                                    , index1
					                                    );
			for ( int intListener=0; intListener<m_ListDataListeners.size(); intListener++ ) {
				ListDataListener o_Listener = m_ListDataListeners.get( intListener );
				o_Listener.intervalAdded( o_ListDataEvent );
			}
			for (int intSingleModel=0; intSingleModel<m_ListModelWrappers.size(); intSingleModel++ ) {
				ListModelWrapper o_ListModelWrapper = m_ListModelWrappers.get( intSingleModel );
				o_ListModelWrapper.fireIntervalAdded(source, index0, index1);
			}
		}
		protected void fireIntervalRemoved( Object source, int index0, int index1 ) {

			ListDataEvent o_ListDataEvent = new ListDataEvent( this
					                                         , ListDataEvent.INTERVAL_REMOVED
					                                         , index0
					                                         , index1
					                                         );
			for ( int intListener=0; intListener<m_ListDataListeners.size(); intListener++ ) {
				ListDataListener o_Listener = m_ListDataListeners.get( intListener );
				o_Listener.intervalRemoved( o_ListDataEvent );
			}
			for ( int intSingleModel=0; intSingleModel<m_ListModelWrappers.size(); intSingleModel++ ) {
				ListModelWrapper o_ListModelWrapper = m_ListModelWrappers.get( intSingleModel );
				o_ListModelWrapper.fireIntervalRemoved( source, index0, index1 );
			}
		}
		@Override
		public void propertyChange( PropertyChangeEvent evt ) {



			// Finds the element by the event's source using equals and ignores sources not in the
			// list. For example, a change from the element at index 4 fires contentsChanged 4 to
			// 4.
			int intIndex = indexOf( (T) evt.getSource() );
			if ( intIndex < 0 ) {
				return;
			}
			this.fireContentsChanged( this, intIndex, intIndex );
		}
		@Override
		public void setSelectedItem( Object anItem ) {
			// Stores the value without firing an event. Wrappers keep separate selections and
			// never read this one.
			m_SelectedElement = (T) anItem;
		}
		@Override
		public void addListDataListener( ListDataListener l ) {
			// Null and already-registered listeners are ignored.
			if ( l == null ) {
				return;
			}
			if ( this.m_ListDataListeners.contains( l ) == true ) {
				return;
			}
			m_ListDataListeners.add( l );
		}
		@Override
		public void removeListDataListener( ListDataListener l ) {
			m_ListDataListeners.remove( l );
		}
	}
	/**
	 * A separate combo box model over one shared LiveShowListModel. It has its own selection and
	 * listener list but no element storage, and every mutation is delegated to the shared model.
	 */
	static public class ListModelWrapper<T> implements MutableComboBoxModel {

		private LiveShowListModel<T> m_ListModel;
		private T                    m_SelectedElement;
	    protected EventListenerList m_ListenerList;

		/**
		 * The model must not be null. The wrapper registers with it here and stays registered
		 * until close.
		 */
		public ListModelWrapper( LiveShowListModel<T> p_ListModel ) {
			this.initMembers();
			m_ListModel = p_ListModel;
			m_ListModel.addListModelWrapper( this );
		}
		private void initMembers() {
			m_SelectedElement = null;
			m_ListenerList = new EventListenerList();
		}
		public void close() {
			if ( m_ListModel != null ) {
				m_ListModel.removeListModelWrapper( this );
			}
		}
		public boolean containsElement( T p_Element ) {
			return m_ListModel.containsElement( p_Element );
		}
		@Override
		public void addElement( Object p_Element ) {
			m_ListModel.addElement( p_Element );
		}
		@Override
		public void removeElement( Object p_Element ) {
			m_ListModel.removeElement( p_Element );
		}
		public void removeElementsAll() {
			m_ListModel.removeElementsAll();		
		}
		@Override
		public int getSize() {
			return m_ListModel.getSize();
		}
		@Override
		public Object getElementAt( int index ) {
			return m_ListModel.getElementAt( index );
		}
		public int getIndexOf( T anObject ) {
			return m_ListModel.indexOf( anObject );
		}
		@Override
		public T getSelectedItem() {
			return m_SelectedElement;
		}
		@Override
		public void setSelectedItem( Object p_Element ) {
			try {
				m_SelectedElement = (T) p_Element;
			} catch(Exception e) {
			}
		}
		@Override
		public void addListDataListener( ListDataListener l ) {
			m_ListenerList.add( ListDataListener.class, l );
		}
		@Override
		public void removeListDataListener( ListDataListener l ) {
			m_ListenerList.remove( ListDataListener.class, l );
		}
		public ListDataListener[] getListDataListeners() {
			return m_ListenerList.getListeners( ListDataListener.class );
		}
		public void fireContentsChanged( Object source, int index0, int index1 ) {
		    Object[] listeners = m_ListenerList.getListenerList();
		    ListDataEvent e = null;
		    // EventListenerList stores class-then-listener pairs, so stepping by two from the end
		    // visits listeners newest first. One event is built lazily and shared by all of them.
		    for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
		        if ( listeners[ i ] == ListDataListener.class ) {
		            if ( e == null ) {
		                e = new ListDataEvent( source, ListDataEvent.CONTENTS_CHANGED, index0, index1 );
		            }
		            ( (ListDataListener) listeners[ i + 1 ] ).contentsChanged( e );
		        }
		    }
		}
		protected void fireIntervalAdded( Object source, int index0, int index1 ) {
		    Object[] listeners = m_ListenerList.getListenerList();
		    ListDataEvent e = null;
		    for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
		        if ( listeners[ i ] == ListDataListener.class ) {
		            if ( e == null ) {
		                e = new ListDataEvent( source, ListDataEvent.INTERVAL_ADDED, index0, index1 );
		            }
		            ( (ListDataListener) listeners[ i + 1 ] ).intervalAdded( e );
		        }
		    }
		}
		protected void fireIntervalRemoved(  Object source, int index0, int index1 ) {
		    Object[] listeners = m_ListenerList.getListenerList();
		    ListDataEvent e = null;
		    boolean boolSelectedFound = false;
		    // Runs after the model has already removed the element, so the scan sees the new
		    // contents. The loop also reaches index getSize(), where getElementAt returns null, so
		    // a null selection always counts as found. Elements are compared by identity.
		    for ( int intElement=0; intElement<=m_ListModel.getSize(); intElement++ ) {
		    	T o_Element = m_ListModel.getElementAt( intElement );
		    	if ( o_Element == m_SelectedElement ) {
		    		boolSelectedFound = true;
		    		break;
		    	}
		    }
		    // A selection that disappeared moves to the first remaining element, or to null when
		    // the list is now empty. For example, removing a selected b from a, b, c leaves a, c
		    // and selects a.
		    if ( boolSelectedFound == false ) {
		    	if ( m_ListModel.getSize() <= 0 ) {
		    		setSelectedItem( null );
		    	} else {
		    		setSelectedItem( m_ListModel.getElementAt( 0 ) );
		    	}
		    }

		    for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
		        if ( listeners[ i ] == ListDataListener.class ) {
		            if ( e == null ) {
		                e = new ListDataEvent( source, ListDataEvent.INTERVAL_REMOVED, index0, index1 );
		            }
		            ( (ListDataListener) listeners[ i + 1 ] ).intervalRemoved( e );
		        }
		    }
		}
	    public <T extends EventListener> T[] getListeners( Class<T> listenerType ) {
	        return m_ListenerList.getListeners( listenerType );
	    }
	    @Override
	    public void insertElementAt( Object anObject, int index ) {
	    	// The model reports the insertion to this wrapper's listeners.
	    	m_ListModel.insertElementAt( (T) anObject, index );
		}
		@Override
		public void removeElementAt( int index ) {
			// The selection moves to a neighbour before the removal. At index 0 it takes the next
			// element, or null if that was the only one. At any other index it takes the previous
			// element. For example, removing a selected b at 1 from a, b, c selects a, which the
			// check in fireIntervalRemoved then finds still present.
			if ( getElementAt( index ) == m_SelectedElement ) {
				if ( index == 0 ) {
					setSelectedItem( getSize() == 1 ? null : getElementAt( index + 1 ) );
				} else {
					setSelectedItem( getElementAt( index - 1 ) );
				}
			}
			// The model reports the removal to this wrapper's listeners.
			m_ListModel.removeElementAt( index );
		}
	}
	/**
	 * Renders list cells by reading text, icon, tooltip and colors from each element through
	 * public no-argument getters looked up by name. A null element gets the configured placeholder
	 * values instead.
	 */
	static public class ListRenderer extends DefaultListCellRenderer {
	  protected static final Border NO_FOCUS_BORDER = new EmptyBorder( 1, 1, 1, 1 );
	  protected static final Border SELECTED_BORDER  = new LineBorder( Color.BLUE, 2, true );

	  /**
	   * Getter names resolved on each element at render time. A null name turns off that lookup.
	   */
	  private String m_MethodName_GetStringValue;
	  private String m_MethodName_GetIcon;
	  private String m_MethodName_GetToolTipText;
	  private String m_MethodName_GetForeground;
	  private String m_MethodName_GetBackground;
	  
	  /**
	   * Placeholder values used only when the cell's element is null.
	   */
	  private String m_NUll_Text;
	  private String m_NUll_ToolTipText;
	  private Icon   m_NUll_Icon;
	  private Icon   m_NUll_IconDisabled;
	  private int    m_NUll_HorizontalAlignment;
	  private Color  m_NULL_Background;
	  private Color  m_NULL_Foreground;
	  private boolean  m_NULL_Enabled;

	  public ListRenderer() {
		  initMembers();
	  }
	  public ListRenderer( String p_MethodName_GetStringValue, String p_MethodName_GetIcon ) {
		  initMembers();
		  m_MethodName_GetStringValue = p_MethodName_GetStringValue;
		  m_MethodName_GetIcon        = p_MethodName_GetIcon;
	  }
	  public ListRenderer( String p_MethodName_GetStringValue, String p_MethodName_GetIcon,  String p_MethodName_ToolTipText ) {
		  initMembers();
		  m_MethodName_GetStringValue = p_MethodName_GetStringValue;
		  m_MethodName_GetIcon        = p_MethodName_GetIcon;
		  m_MethodName_GetToolTipText = p_MethodName_ToolTipText;
	  }
	  private void initMembers() {

		  m_MethodName_GetStringValue = "getName";
		  m_MethodName_GetIcon        = "getIcon";
		  m_MethodName_GetToolTipText = "getDescription";
		  m_MethodName_GetForeground  = "getForeground";
		  m_MethodName_GetBackground  = "getBackground";

	    this.setHorizontalAlignment( SwingConstants.CENTER );
		    m_NUll_Icon = null;
		    m_NUll_IconDisabled = null;
		    m_NUll_Text = "---";
		    m_NUll_ToolTipText = null;

		    // Captures the CENTER alignment set just above.
		    m_NUll_HorizontalAlignment = this.getHorizontalAlignment();

		    m_NULL_Background  = null;
		    m_NULL_Foreground  = null;

		    m_NULL_Enabled = true;

	  }
	  /**
	   * Icons, text and tooltip are replaced even when null, and a negative alignment becomes
	   * LEADING. A null color keeps the current value instead of clearing it.
	   */
	  public void setNullLabel( Icon   p_Icon, Icon p_IconDisabled
			                  , String p_Text, String p_ToolTipText
			                  , int    p_HorizontalAlignment
			                  , Color  p_Background, Color p_Foreground
			                  ) {
		  m_NUll_Icon = p_Icon;
		  m_NUll_IconDisabled = p_IconDisabled;
		  m_NUll_Text = p_Text;
		  m_NUll_ToolTipText = p_ToolTipText;
		  if ( p_HorizontalAlignment < 0 ) {
			  m_NUll_HorizontalAlignment = SwingConstants.LEADING;
		  } else {
		    m_NUll_HorizontalAlignment = p_HorizontalAlignment;
		  }
		    if ( p_Background != null ) {
		        m_NULL_Background  = p_Background;
		    }
		    if ( p_Foreground != null ) {
		    	m_NULL_Foreground  = p_Foreground;
		    }
	  }
	  /**
	   * Decides which null icon getIcon returns: the normal one when true, the disabled one when
	   * false.
	   */
	  public void setNullLabel_Enabled( boolean p_NullElementEnabled ) {
		  m_NULL_Enabled = p_NullElementEnabled;
	  }
	  @Override
	  public void setHorizontalAlignment( int p_HorizontalAlignment ) {
		  super.setHorizontalAlignment( p_HorizontalAlignment );
	  }
	  private Border getNoFocusBorder() {
		  return NO_FOCUS_BORDER;
	  }
	  private Border getSelectedBorder() {
		  return SELECTED_BORDER;
	  }
	  public void setMethodeName_GetIcon( String p_GetIcon ) {
		  m_MethodName_GetIcon = p_GetIcon;
	  }
	  /**
	   * getMethod finds public methods, including inherited ones. A missing getter, a non-Icon
	   * result or an exception from the getter all yield null, so the cell shows no icon.
	   */
	  public Icon getIcon( Object p_Element ) {

		    if ( p_Element == null ) {
		    	if ( m_NULL_Enabled == true ) {
			    	return m_NUll_Icon;
		    	}
		    	return m_NUll_IconDisabled;
		    }
		    if ( m_MethodName_GetIcon == null ) {
		    	return null;
		    }
			Class<?> o_Class  = p_Element.getClass();
			try {
				Method o_MethodGetName = o_Class.getMethod( m_MethodName_GetIcon );
				if ( o_MethodGetName == null ) {
					return null;
				}				
				return (Icon) o_MethodGetName.invoke( p_Element );
	        }
	        catch (Exception e1) {
	        	return null;
			}
		}
	    /**
	     * A null element gives the placeholder text, which is "---" unless setNullLabel changed
	     * it. No method name gives an empty string. A reflection failure or a non-String result
	     * gives null, which the renderer shows as empty text.
	     */
	    public String getStringValue( Object p_Element ) {
	    	if ( p_Element == null ) {
	    		return m_NUll_Text;
	    	}
	    	if ( m_MethodName_GetStringValue == null ) {
	    		return "";
	    	}
			Class<?> o_Class  = p_Element.getClass();
			try {
				Method o_MethodGetName = o_Class.getMethod( m_MethodName_GetStringValue );
				if ( o_MethodGetName == null ) {
					return null;
				}				
				return (String) o_MethodGetName.invoke( p_Element );
	        }
	        catch (Exception e1) {
	        	return null;
			}
		}
	    /**
	     * Works like getStringValue, except that a missing name or a failure yields null, which
	     * leaves the cell without a tooltip.
	     */
	    public String getStringToolTip( Object p_Element ) {
	    	if ( p_Element == null ) {
	    		return m_NUll_ToolTipText;
	    	}
	    	if ( m_MethodName_GetToolTipText == null ) {
	    		return null;
	    	}
			Class<?> o_Class  = p_Element.getClass();
			try {
				Method o_MethodGetName = o_Class.getMethod( m_MethodName_GetToolTipText );
				if ( o_MethodGetName == null ) {
					return null;
				}				
				return (String) o_MethodGetName.invoke( p_Element );
	        }
	        catch (Exception e1) {
	        	return null;
			}
	    }
	    /**
	     * A null result makes the renderer fall back to the list's foreground.
	     */
	    public Color getForeground( Object p_Element ) {
	    	if ( p_Element == null ) {
	    		return m_NULL_Foreground;
	    	}
	    	if ( m_MethodName_GetForeground == null ) {
	    		return null;
	    	}
			Class<?> o_Class  = p_Element.getClass();
			try {
				Method o_MethodGetName = o_Class.getMethod( m_MethodName_GetForeground );
				if ( o_MethodGetName == null ) {
					return null;
				}				
				return (Color) o_MethodGetName.invoke( p_Element );
	        }
	        catch (Exception e1) {
	        	return null;
			}
	    }
	    /**
	     * A null result makes the renderer fall back to the list's background.
	     */
	    public Color getBackground( Object p_Element ) {
	    	if ( p_Element == null ) {
	    		return m_NULL_Background;
	    	}
	    	if ( m_MethodName_GetBackground == null ) {
	    		return null;
	    	}
			Class<?> o_Class  = p_Element.getClass();
			try {
				Method o_MethodGetName = o_Class.getMethod( m_MethodName_GetBackground );
				if ( o_MethodGetName == null ) {
					return null;
				}				
				return (Color) o_MethodGetName.invoke( p_Element );
	        }
	        catch (Exception e1) {
	        	return null;
			}
		}
	    /**
	     * Returns this same label for every cell, so each property is set on every call; otherwise
	     * values would carry over from the previous cell. For a non-null element, one call can run
	     * up to five reflective getter lookups.
	     */
	    @Override
	    public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {

	      setComponentOrientation( list.getComponentOrientation() );
	      
	      Color o_Background = null;
	      Color o_Foreground = null;
	      
	      // An element's own color takes precedence over the list's color for unselected rows.
	      Color o_ColorElement = getBackground( value );
	      if ( o_ColorElement != null ) {
	    	  o_Background = o_ColorElement;
	      } else {
	    	  o_Background = list.getBackground();
	      }
	      o_ColorElement = getForeground( value );
	      if ( o_ColorElement != null ) {
	    	  o_Foreground = o_ColorElement;
	      } else {
	          o_Foreground = list.getForeground();
	      }

	      // Selection replaces both colors with the look-and-feel selection colors, active or
	      // inactive depending on whether the list has focus, so element colors do not show on
	      // selected rows.
	      if ( isSelected ) {
	        if ( list.hasFocus() ) {
	          o_Background = UIManager.getColor( "List.selectionBackground" );
	          o_Foreground = UIManager.getColor( "List.selectionForeground" );
	        } else {
	          o_Background = UIManager.getColor( "List.selectionInactiveBackground" );
	          o_Foreground = UIManager.getColor( "List.selectionInactiveForeground" );
	        }
	      }
	      setForeground( o_Foreground );
	      setBackground( o_Background );
	      
	      String stringName = this.getStringValue( value );
          if ( stringName != null ) {
        	  setText( stringName );
          } else {
        	  setText( "" );
          }
	      // Icon and tooltip are set on every call, even when null, so nothing is left over from
	      // the previously rendered cell.
	      setIcon( this.getIcon( value ) );
	      setToolTipText( this.getStringToolTip( value ) );
          
	      setEnabled( list.isEnabled() );

	      
	      setFont( list.getFont() );

		  return this;
	    }
	}
}
