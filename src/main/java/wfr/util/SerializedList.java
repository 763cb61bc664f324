/*
 * Keeps a list on disk, with one element per numbered subfolder of the given folder. Position i is
 * the subfolder named by i padded to five digits, and it holds one file named by the element's
 * GUID that contains the element in Java serialization. Adding, inserting and removing keep the
 * folder numbers contiguous by renaming neighbouring folders. size counts the entries of the root
 * folder. The last element read is cached by index, and each write or removal drops that cache.
 * Elements must implement GUIDInterface.
 */
package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SerializedList<E> implements List<E>, Serializable
{
	private static final long serialVersionUID = 24543054048325854L;
	private File folder;
	/**
	 * -1 means nothing is cached.
	 */
	private int lastIndex = -1;
	private E lastObject;
	
	public boolean contains( Object object )
	{
		return indexOf( object ) != -1;		
	}

	public SerializedList( File f )
	{
		folder = f;
		
		if ( ! folder.exists() )
		{
			folder.mkdirs();
		}		
	}

	public E remove( int index )
	{
		File f;
		// Read before deleting so the removed element can be returned.
		E object = index >= 0 ? getFile( index ) : null;
		
		if ( index >= 0 && removeFile( index ) )
		{
			lastIndex = -1;
			File[] files = folder.listFiles();
			// listFiles has no defined order; zero-padded names make lexical order match numeric
			// order, e.g. "00002" before "00010".
			Arrays.sort( files );
			
			if ( index < size() )
			{
				// The deleted folder is gone from files, so files[index] is the old index+1; e.g.
				// removing 1 from 00000-00003 renames 00002 to 00001 and 00003 to 00002.
				for ( int i=index ; i < files.length ; i++ )
				{
					f = new File( files[i].getParent() + File.separatorChar + formatIndex( Integer.parseInt( files[i].getName() ) -1 ) );
					files[i].renameTo(f);
				}
			}
		}
		return object;
	}
	
	private static String formatIndex( int index )
	{
		DecimalFormat f = new DecimalFormat();
		// Grouping size 0 suppresses separators for indexes of 1000 and above, so Integer.parseInt
		// can read the names back when shifting.
		f.setGroupingSize(0);
		f.setMinimumIntegerDigits(5);			
		
		return f.format( index );
	}
	
	private File getIndexFile( int index )
	{
		// Expects the index folder to exist; its first file is taken as the element.
		File[] list = getIndexFolder( index ).listFiles(); 
		if ( list.length > 0 )
		{
			return list[0];
		}
		else
		{
			return null;
		}
	}
	
	private File getIndexFolder( int index )
	{
		return new File( folder.getAbsolutePath() +  File.separatorChar + formatIndex( index ) );
	}
	
	private boolean removeFile( int index )
	{
		boolean deleted = false;
		lastIndex = -1;
		
		// retira o arquivo
		File file = getIndexFile( index );
		if ( file != null )
		{
			// The element file goes first because File.delete only removes empty directories.
			file.delete();
		}
		
		// remove o diretório
		file = getIndexFolder( index );
		if ( file != null )
		{
			file.delete();
			deleted = true;
		}
		
		return deleted;
	}
	
	private void addFile( Object object, int index )
	{
		try
		{
			lastIndex = -1;
			File file = getIndexFolder( index );
			if ( ! file.exists() )
			{
				file.mkdirs();
			}
			
			// Naming the file by GUID is what indexOf compares against.
			file = new File( file.getAbsolutePath() +  File.separatorChar + ((GUIDInterface)object).getGUID());
			
			FileOutputStream fout = new FileOutputStream( file );
			ObjectOutputStream stream = null;
			
			try 
			{
				stream = new ObjectOutputStream( fout );
				stream.writeObject( object );
			} 
			finally 
			{
				if(stream != null)
				{
					// Closing the object stream also closes fout.
					stream.close();
				}
			}
		}
		catch ( Exception e )
		{
			// Failures are printed and swallowed, so callers such as add are not told.
			e.printStackTrace();
		}
	}	
	
	@SuppressWarnings("unchecked")
	private E getFile( int index )
	{
		if ( index == lastIndex )
		{
			return lastObject;
		}
		else
		{
			// Set before reading, so a failed read caches null for this index until the next write
			// or removal.
			lastIndex = index;
			
			FileInputStream fin = null;

			try
			{
				File file = getIndexFile( index );
				if ( file != null )
				{
					fin = new FileInputStream( file );

					Object oin = null;
					ObjectInputStream stream = null;
					
					try 
					{
						stream = new ObjectInputStream( fin );
						oin = stream.readObject();
					} 
					finally 
					{
						if ( stream != null )
						{
							stream.close();
						}
						
						if ( fin != null )
						{
							fin.close();
						}
					}
					
					this.lastObject = (E) oin;
					return (E) oin;
				}	
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
		this.lastObject = null;
		return null;
	}
	
	public boolean containsAll( Collection<?> arg0 )
	{
		return false;
	}

	public int indexOf( Object object )
	{
		int n = size();
		for ( int i=0 ; i < n ; i++ )
		{
			// Matches by GUID, not equals; the argument must implement GUIDInterface.
			if ( this.getIndexFile( i ).getName().equals( ( (GUIDInterface)object ).getGUID() ) )
			{
				return i;
			}
		}
		return -1;
	}

	public boolean isEmpty()
	{
		return size() == 0;
	}

	public int lastIndexOf( Object arg0 )
	{
		return -1;
	}

	public boolean remove( Object object )
	{
		// An absent object gives index -1, remove(-1) returns null, so the result is false.
		return this.remove( this.indexOf( object ) ) != null;
	}

	public boolean removeAll( Collection<?> arg0 )
	{
		return false;
	}

	public boolean retainAll( Collection<?> arg0 )
	{
		return false;
	}

	public List<E> subList( int arg0, int arg1 )
	{
		return null;
	}

	public Object[] toArray()
	{
		return null;
	}

	public <T> T[] toArray( T[] arg0 )
	{
		return null;
	}

	public boolean addAll( Collection<? extends E> arg0 )
	{
		return false;
	}

	public boolean addAll( int arg0, Collection<? extends E> arg1 )
	{
		return false;
	}

	public void clear()
	{
		int n = size() - 1;
		
		for ( int i=n ; i >= 0 ; i-- )
		{
			// Always removes the current last element, so no folder ever needs renaming.
			this.remove( n );
			n--;
		}
	}

	public ListIterator<E> listIterator()
	{
		return null;
	}

	public ListIterator<E> listIterator( int arg0 )
	{
		return null;
	}


	public boolean add( E object )
	{
		this.addFile( object, this.size() );
		return true;
	}
	
	public void add( int index, E object )
	{
		File f;
		File[] files;

		// Shifts from the highest folder down so no rename lands on an existing name; inserting at
		// 1 into 00000-00002 renames 00002 to 00003, then 00001 to 00002, then writes the new
		// element at 1.
		Arrays.sort( files = folder.listFiles() );
		for ( int i=files.length-1 ; i >= index ; i-- )
		{
			f = new File( files[i].getParent() + File.separatorChar + formatIndex( Integer.parseInt( files[i].getName() ) + 1 ) );
			files[i].renameTo(f);
		}
		
		this.addFile( object, index );
	}
	
	public E get( int index )
	{
		return this.getFile( index );
	}
	
	public Iterator<E> iterator()
	{
		return null;
	}
	
	public E set( int arg0, E arg1 )
	{
		return null;
	}
	public int size()
	{
		// list() is null when the folder is missing, which counts as empty.
		if ( folder.list() != null )
		{
			return folder.list().length;
		}
		return 0;
	}
}
