/*
 * Keeps string settings in an RMS record store, mirrored in a static key-to-value Hashtable. open
 * reads every record into the table, get reads only from the table, and put updates both the table
 * and the matching record or appends a new one. Each record holds the store name, key and value
 * separated by colons. All instances share the table: each constructor replaces it, and close
 * clears and drops it, after which get returns null.
 */
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreManager
{
    private String storeName;
    private RecordStore recordStore;
    private static Hashtable records;
    private boolean opened = false;

    public RecordStoreManager()
	 {
        RecordStoreManager.records = new Hashtable();
    }

    /**
     * Returns true without reopening once open; any exception, including a malformed record, makes
     * it return false. When several records share a key, the last one enumerated wins.
     */
    public final boolean open( String name, boolean create )
	 {
		try{
        if ( opened ) return true;

        storeName    = name;
        recordStore = RecordStore.openRecordStore( name, create );

        if( recordStore != null )
		      {
            opened = true;

            RecordEnumeration enu = recordStore.enumerateRecords( null, null , create );

            while ( enu.hasNextElement() )
				{
              int index = enu.nextRecordId();
              String s = new String(recordStore.getRecord( index ));
              parseRecord( s );
            }
        }
		}
		catch(Exception e){ return false; }
		return true;
        }

    // Records are stored as "storeName:key:value"
    private String parseRecord( String record ) throws RecordStoreNotFoundException
{
        // The key is the text between the first and second colon and the value is everything after
        // the second, so values may contain colons but keys may not: "s:hi:3:4" gives key "hi" and
        // value "3:4". The leading store name is not checked.
        int i = record.indexOf( ":" );
        // An empty first field, or no colon at all, throws.
        if ( i <= 0 )
{
          throw new RecordStoreNotFoundException( "Error record item:"+record.getClass() );
        }

		int j = record.indexOf( ":",i+1 );
        // indexOf returns -1 when there is no second colon, and this test catches that.
        if ( j <= i )
		{
          throw new RecordStoreNotFoundException( "Error record item:"+record.getClass() );
        }

        String key    = record.substring( i + 1, j );

        String value = record.substring( j + 1, record.length() );

        records.put( key, value );

        return key;
    }

    public final void close()
	 {
        if ( opened )
{
            try
{
                recordStore.closeRecordStore();

                recordStore = null;

                opened = false;

                if ( records != null ) records.clear();
                records = null;
                
                System.gc();
            }
            catch( Exception e ){ e.printStackTrace(); }
        }
    }

    private void appendRecord( String key, String value )
            throws RecordStoreNotOpenException,
        RecordStoreFullException ,
        RecordStoreException
			{
        // Written with this instance's storeName; readers ignore that field.
        String s = storeName+":"+key + ":" + value ;
        recordStore.addRecord( s.getBytes(), 0,s.getBytes().length );
        records.put( key, value );
    }

    /**
     * A known key is updated in place in the first record whose key matches; an unknown key is
     * appended as a new record.
     */
    public final void put( String key, String value )
        throws RecordStoreNotOpenException,
        InvalidRecordIDException,
        RecordStoreFullException,
        RecordStoreException
		{
        if ( RecordStoreManager.records.containsKey( key ))
		{
          records.put( key, value );

          RecordEnumeration recordsEnum = recordStore.enumerateRecords( null, null, true );

          while ( recordsEnum.hasNextElement() )
		  {
            int index = recordsEnum.nextRecordId();

            if ( key.equals(parseKey( new String(recordStore.getRecord( index )) )))
			 {
              String s = storeName+":"+key + ":" + value;
              byte[] bytes = s.getBytes();
              recordStore.setRecord( index, bytes, 0,bytes.length  );
              break;
            }
          }
          recordsEnum.destroy();
        }
		 else
		  {
          appendRecord( key, value );
        }
    }

    /**
     * Reads only the in-memory table, so it reflects what open loaded plus changes made through
     * put.
     */
    public static String get( String key )
		 throws RecordStoreNotOpenException,
        InvalidRecordIDException,
        RecordStoreException
			{
        try{return (String)records.get( key );
		}catch(Exception e){e.printStackTrace(); }
		return null;
    }

    /**
     * Applies the same checks as parseRecord but returns only the key.
     */
    private static String parseKey( String record ) throws RecordStoreNotFoundException
{
        int i = record.indexOf( ":" );
        if ( i <= 0 )
{
          throw new RecordStoreNotFoundException( "Error record item:"+record.getClass() );
        }

        int j = record.indexOf( ":",i + 1 );
        if ( j <= i )
{
          throw new RecordStoreNotFoundException( "Error record item:"+record.getClass() );
        }

        String key    = record.substring( i + 1, j );
       return key;
    }
}
