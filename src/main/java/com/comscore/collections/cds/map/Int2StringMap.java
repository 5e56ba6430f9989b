package com.comscore.collections.cds.map;

import com.comscore.collections.cds.CompactMap;
import com.comscore.collections.cds.sarray.StringArray;
import com.comscore.collections.dds.array.CSArrayList;

import it.unimi.dsi.bits.TransformationStrategies;
import it.unimi.dsi.sux4j.mph.MWHCFunction;
import it.unimi.dsi.sux4j.mph.MinimalPerfectHashFunction;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Esta clase implementa un map compacto que relaciona keys numericos con valores String almacenados en tablas inmutables usando memoria contigua.
 * Ofrece un rapido acceso a las keys y a los valores. Ofrece metodos
 * para obtener los valores contenidos en el map y los metodos get de acuerdo a una clave (int) {@link CompactMap}.
 * <p>
 * El método put solo puede llamarse antes de llamar a compact(); despues de compactar el mapa solo admite consultas.
 * <p>
 * Esta clase no realiza validación de que las claves sean únicas al llamar put, si se quiere tener comportamiento de Map (no permitir que se puedan insertar
 * dos claves iguales, es necesario llamar antes '<code>containsKey(k)</code>' y luego verificar dependiendo del resultado no llamar a put.
 * <p>
 * El proceso de compactación construye las estructuras de búsqueda, por tanto no se recomienda su uso cuando
 * la información es muy cambiante.
 * <p>
 * Una limitante del uso de esta clase es que el metodo get(key) no es muy eficiente antes de compactar, ya que hace una busqueda secuencial.
 * @see com.comscore.collections.cds.map.Int2StringBiMap
 */

public class Int2StringMap extends AbstractMap<Integer, String> implements CompactMap<Integer, String>, Cloneable, Serializable {

    private static final long serialVersionUID = 4545466844954132L;

    public static final int DEFAULT_SIZE = 10;

    private final static String COMPACT_STATUS = "compact";

    /**
     * Keys are held as Long for the fixedLong key functions. The two lists are parallel and are
     * moved together. Both are null after compact().
     */
    private CSArrayList<Long> keys;
    private CSArrayList<String> values;
    private boolean wasCompacted;
    private MinimalPerfectHashFunction<Long> perfectHashFn;
    private MWHCFunction<Long> mWHashFn;

    // Estructura de datos finales
    private int[] cKeys;
    private StringArray cValues;

    private SearchMode searchMode;

    public Int2StringMap ( ) {
        this ( DEFAULT_SIZE );
    }

    public Int2StringMap ( int capacity ) {
        super ( );
        this.keys = new CSArrayList<Long> ( capacity ) { };
        this.values = new CSArrayList<String> ( capacity ) { };
        this.wasCompacted = false;
        this.perfectHashFn = null;
        this.mWHashFn = null;
        this.cKeys = null;
        this.cValues = null;

        this.searchMode = SearchMode.MWHCF;
    }

    private void checkStatus ( String method ) {
        if ( this.wasCompacted ) {
            throw new IllegalStateException ( "Can't call " + method + " method if instance was already compacted." );
        }
    }

    @Override
    public String put ( Integer key, String value ) {

        checkStatus ( "put" );

        // Repeated keys are stored as given. Before compaction the latest put is returned, since
        // secSearch scans from the end.
        this.keys.add ( ( long ) key );
        this.values.add ( value );
        return null;
    }

    @Override
    public String get ( Object k ) {
        // The cast unboxes k, so a null throws NullPointerException and a non-Integer throws
        // ClassCastException.
        int key = ( int ) k;
        return get ( key );
    }

    public String get ( int key ) {

        if ( this.wasCompacted ) {
            int position;
            switch ( this.searchMode ) {

                case BINARY_SEARCH:
                    // binarySearch works here because BINARY_SEARCH compaction left cKeys sorted
                    // and without repeats.
                    position = Arrays.binarySearch ( cKeys, key );
                    break;
                case MPHF:
                    position = ( int ) this.perfectHashFn.getLong ( ( long ) key );
                    break;
                case MWHCF:
                    position = ( int ) this.mWHashFn.getLong ( ( long ) key );
                    break;
                default:
                    position = -1;
                    break;
            }

            // A miss gives a negative index in BINARY_SEARCH mode and an arbitrary index in the
            // hash modes. The stored key must match before the value is returned.
            if ( ( position < 0 ) || ( position >= cKeys.length ) || ( this.cKeys[position] != key ) ) {
                return null;
            }
            else {
                return this.cValues.get ( position );
            }
        }
        else {
            // Busqueda secuencial.
            int pos = secSearch ( key );
            if ( pos == -1 ) {
                return null;
            }
            else {
                return this.values.get ( pos );
            }
        }
    }

    private int secSearch ( int key ) {

        for ( int ix = this.size ( ) - 1; ix >= 0; --ix ) {
            // The Long is unboxed, so the comparison is numeric. Scanning from the end returns the
            // latest put for a repeated key.
            if ( this.keys.get ( ix ) == key ) {
                return ix;
            }
        }

        return -1;
    }

    @Override
    public boolean containsKey ( Object k ) {
        Integer key = ( Integer ) k;
        return containsKey ( key.intValue ( ) );
    }

    public boolean containsKey ( int key ) {

        if ( this.wasCompacted ) {
            int position;
            switch ( this.searchMode ) {
                case BINARY_SEARCH:
                    return ( Arrays.binarySearch ( this.cKeys, key ) >= 0 );
                case MPHF:
                    position = ( int ) this.perfectHashFn.getLong ( ( long ) key );
                    break;
                case MWHCF:
                    position = ( int ) this.mWHashFn.getLong ( ( long ) key );
                    break;
                default:
                    position = -1;
                    break;
            }

            // A hash slot returned for an absent key passes this range check. The key comparison
            // below rejects it.
            if ( ( position < 0 ) || ( position >= size ( ) ) ) {
                return false;
            }
            else {
                return ( this.cKeys[position] == key );
            }
        }
        else {
            // Busqueda secuencial.
            return ( secSearch ( key ) >= 0 );
        }
    }

    @Override
    public void compact ( SearchMode mode ) throws Exception {
        checkStatus ( COMPACT_STATUS );

        this.searchMode = mode;
        compact ( );
    }

    @Override
    public void compact ( ) throws Exception {

        // A second compaction throws IllegalStateException here.
        checkStatus ( COMPACT_STATUS );

        /* Se podan los arreglos. */
        this.keys.trimToSize ( );
        this.values.trimToSize ( );

        switch ( this.searchMode ) {

            case BINARY_SEARCH:
                this.sort ( );
                this.removeDuplicatedKeysSorted ( );
                break;

            case MPHF:
                try {
                    // An IllegalArgumentException is handled as repeated keys: they are sorted,
                    // deduplicated, and the build is retried once. A second failure propagates to
                    // the caller.
                    this.perfectHashFn = new MinimalPerfectHashFunction<Long> ( this.keys, TransformationStrategies.fixedLong ( ) );
                }
                catch ( IllegalArgumentException iae ) {
                    this.sort ( );
                    this.removeDuplicatedKeysSorted ( );

                    this.perfectHashFn = new MinimalPerfectHashFunction<Long> ( this.keys, TransformationStrategies.fixedLong ( ) );
                }

                /* Optimización de posiciones de las claves. */
                for ( int i = 0; i < this.keys.size ( ); i++ ) {
                    // Moves every entry to the slot its perfect hash gives. Each swap fixes one
                    // entry for good, so the loop ends with cKeys[h(k)] == k.
                    int position = ( int ) this.perfectHashFn.getLong ( this.keys.get ( i ) );

                    while ( position != i ) {
                        this.swap ( position, i );

                        position = ( int ) this.perfectHashFn.getLong ( this.keys.get ( i ) );
                    }
                }
                break;

            // Si falla MWHCF se ordena y se quitan duplicados.
            case MWHCF:
                try {
                    this.mWHashFn = new MWHCFunction<Long> ( this.keys, TransformationStrategies.fixedLong ( ) );
                }
                catch ( IllegalArgumentException iae ) {
                    this.sort ( );
                    this.removeDuplicatedKeysSorted ( );

                    this.mWHashFn = new MWHCFunction<Long> ( this.keys, TransformationStrategies.fixedLong ( ) );
                }
            // MWHCF continues into default, which only leaves the switch.
            default:
                break;
        }

        // Se crea la estructura interna
        this.cKeys = this.keys.toArray ( new int[0] );
        this.cValues = new StringArray ( this.values.toArray ( new String[0] ) );

        this.wasCompacted = true;

        // Ahora se libera el espacio temporal usado para esto
        this.keys.clear ( );
        this.values.clear ( );

        this.keys = null;
        this.values = null;
    }

    /**
     * Ordena las claves.
     * 
     * Tiene en cuenta el orden original de las claves para desempatar claves
     * iguales.
     */
    private void sort ( ) {

        // With an empty list, quickSort would read index 0 with fin = -1.
        if ( !this.wasCompacted && !this.keys.isEmpty ( ) ) {
            // Este arreglo tiene las posiciones originales.
            int[] iniPos = new int[size ( )];
            for ( int ix = 0; ix < size ( ); ++ix ) {
                iniPos[ix] = ix;
            }
            quickSort ( iniPos, 0, this.keys.size ( ) - 1 );
        }
    }

    /**
     * Ordena las claves entre una posicion inicial y final. Pensado para uso
     * interno en quickSort.
     * 
     * Tiene en cuenta el orden original de las claves para desempatar claves
     * iguales.
     * 
     * @param iniPos
     *            posiciones originales de los elementos.
     * @param sta
     *            posicion inicial
     * @param fin
     *            posicion final
     */
    private void quickSort ( int[] iniPos, int sta, int fin ) {

        int ix = sta;
        int iy = fin;
        // Elements are ordered by key and then by prior position (iniPos), so equal keys keep
        // their order. removeDuplicatedKeysSorted then keeps the last entry of each run.
        int piv = ( sta + ( ( fin - sta ) / 2 ) ); // Pivot.
        long pivot = this.keys.get ( piv );
        long inipiv = iniPos[piv];
        while ( ix < iy ) {
            while ( ( this.keys.get ( ix ) < pivot ) || ( ( this.keys.get ( ix ) == pivot ) && ( iniPos[ix] < inipiv ) ) ) {
                ix++;
            }
            while ( ( this.keys.get ( iy ) > pivot ) || ( ( this.keys.get ( iy ) == pivot ) && ( iniPos[iy] > inipiv ) ) ) {
                iy--;
            }
            if ( ix <= iy ) {
                this.swap ( ix, iy );
                int tmp = iniPos[ix];
                iniPos[ix] = iniPos[iy];
                iniPos[iy] = tmp;
                ix++;
                iy--;
            }
        }
        if ( sta < iy ) {
            quickSort ( iniPos, sta, iy );
        }
        if ( ix < fin ) {
            quickSort ( iniPos, ix, fin );
        }
    }

    /**
     * Intercambia las posiciones de los elementos indicados en las
     * listas de claves y valores.
     * 
     * @param indexA
     *            indice del primer elemento.
     * @param indexB
     *            indice del segundo elemento.
     */
    private void swap ( int indexA, int indexB ) {

        // Equal or out-of-range indices leave both lists unchanged.
        if ( ( indexA == indexB ) || ( indexA >= size ( ) ) || ( indexB >= size ( ) ) || ( indexA < 0 ) || ( indexB < 0 ) ) {
            return;
        }

        // List.set returns the replaced element, so the nested call swaps the two slots.
        this.keys.set ( indexA, this.keys.set ( indexB, this.keys.get ( indexA ) ) );
        this.values.set ( indexA, this.values.set ( indexB, this.values.get ( indexA ) ) );
    }

    /**
     * Remueve los elementos con claves repetidas despues de quicksort.
     */
    private void removeDuplicatedKeysSorted ( ) {

        // Requires keys sorted, so that repeats are adjacent. The last of each run survives.
        // Example: keys 5,5,7 with values x,y,z become 5→y, 7→z.
        if ( this.keys.size ( ) < 2 ) {
            return;
        }

        int bad = 0;

        for ( int ix = 1; ix < size ( ); ix++ ) {
            if ( this.keys.get ( ix ).longValue ( ) == this.keys.get ( ix - 1 ).longValue ( ) ) {
                bad++;
            }

            this.keys.set ( ix - bad, this.keys.get ( ix ) );
            this.values.set ( ix - bad, this.values.get ( ix ) );
        }

        if ( bad > 0 ) {
            this.keys.removeRange ( this.keys.size ( ) - bad, this.keys.size ( ) );
            this.values.removeRange ( this.values.size ( ) - bad, this.values.size ( ) );
        }
    }

    @Override
    public int size ( ) {
        if ( this.wasCompacted ) {
            return this.cKeys.length;
        }
        else {
            return this.keys.size ( );
        }
    }

    private String toPrint ( int key, String value ) {
        // One line per entry. Example: key 3 with value "x" prints "3 => x\n".
        return String.format ( "%d => %s\n", key, value );
    }

    @Override
    public String toString ( ) {

        StringBuilder sb;

        if ( this.wasCompacted ) {
            // After compaction, entries print in cKeys order. That order is sorted for
            // BINARY_SEARCH, hash-slot order for MPHF, and list order for MWHCF unless its retry
            // sorted the keys.
            sb = new StringBuilder ( 2 * this.cKeys.length );

            for ( int i = 0; i < this.cKeys.length; i++ ) {
                sb.append ( toPrint ( this.cKeys[i], this.cValues.get ( i ) ) );
            }
        }
        else {
            sb = new StringBuilder ( 2 * this.keys.size ( ) );

            for ( int i = 0; i < this.keys.size ( ); i++ ) {
                long l = this.keys.get ( i );
                sb.append ( this.toPrint ( ( int ) l, this.values.get ( i ) ) );
            }
        }

        return sb.toString ( );
    }

    @Override
    public Set<Map.Entry<Integer, String>> entrySet ( ) {
        throw new UnsupportedOperationException ( "Not supported yet." );
    }
}
