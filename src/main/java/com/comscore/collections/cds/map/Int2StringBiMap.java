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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Esta clase implementa un map compacto que relaciona keys numericos con valores String almacenados en tablas inmutables usando memoria contigua.
 * Ofrece un rapido acceso a las keys y a los valores. Ofrece metodos
 * para obtener las claves, los valores, ofrece el método containsKey y containsValue y los métodos get de acuerdo a una clave (int) y un valor (String) 
 * {@link CompactMap}.
 * <p>
 * El método put solo puede llamarse antes de llamar a compact(); despues de compactar el mapa solo admite consultas.
 * <p>
 * Esta clase no realiza validación de que las claves sean únicas al llamar put, si se quiere tener comportamiento de Map (no permitir que se puedan insertar
 * dos claves iguales, es necesario llamar antes '<code>containsKey(k)</code>' y luego verificar dependiendo del resultado no llamar a put.
 * <p>
 * El proceso de compactación ordena los elementos y construye las estructuras de búsqueda, por tanto no se recomienda su uso cuando
 * la información es muy cambiante.
 * <p>
 * Antes de compactar, get(key) y getByValue(valor) hacen una busqueda secuencial.
 *
 * @see Int2StringMap
 */

public class Int2StringBiMap extends AbstractMap<Integer, String> implements CompactMap<Integer, String>, Cloneable, Serializable {

    private static final long serialVersionUID = -6309190892552016860L;

    /**
     * Numero de elementos iniciales por defecto en la parte permutable.
     */
    public static final int DEFAULT_SIZE = 10;

    /**
     * Nombre del metodo compact usado en los mensajes de estado.
     */
    private final static String COMPACT_STATUS = "compact";

    /**
     * Keys are held as Long because the key functions are built with
     * TransformationStrategies.fixedLong. Keys and values are parallel lists, and every reordering
     * moves both at the same index. compact() sets both lists to null, and from then on only cKeys
     * and cValues are read.
     */
    private CSArrayList<Long> keys;
    private CSArrayList<String> values;

    private boolean isCompacted;

    private MinimalPerfectHashFunction<Long> keyPerfectHashFn;
    private MWHCFunction<Long> keyMWHCHashFn;
    private MWHCFunction<String> valuesMWHCHashFn;

    // Estructura de datos finales
    private int[] cKeys;
    /**
     * After compaction, entry i is cKeys[i] paired with cValues.get(i). Key lookups and value
     * lookups both yield an index into these two arrays.
     */
    private StringArray cValues;

    private SearchMode searchMode;

    /**
     * Construye una lista de capacidad por defecto:
     * {@link #DEFAULT_SIZE}.
     */
    public Int2StringBiMap ( ) {
        this ( DEFAULT_SIZE );
    }

    public Int2StringBiMap ( int capacity ) {
        super ( );
        this.keys = new CSArrayList<Long> ( capacity ) { };
        this.values = new CSArrayList<String> ( capacity ) { };
        this.isCompacted = false;

        this.keyPerfectHashFn = null;
        this.valuesMWHCHashFn = null;

        this.cKeys = null;
        this.cValues = null;

        this.searchMode = SearchMode.MWHCF;
    }

    /**
     * Verifica que se cumpla la precondicion de que se puede llamar a un metodo.
     * 
     * @exception IllegalStateException
     *                si el metodo es invalido en el estado actual de la
     *                instancia.
     * @param method
     *            Nombre del metodo a monitorear.
     */
    private void checkStatus ( String method ) {
        if ( this.isCompacted ) {
            throw new IllegalStateException ( "Can't call " + method + " method if instance was already compacted." );
        }
    }

    @Override
    public boolean containsKey ( Object k ) {
        // k must be a non-null Integer, otherwise the cast or the unboxing throws
        // ClassCastException or NullPointerException.
        Integer key = ( Integer ) k;
        return containsKey ( key.intValue ( ) );
    }

    @Override
    public boolean containsValue ( Object v ) {
        String val = ( String ) v;
        return containsValue ( val );
    }

    public boolean containsKey ( int key ) {

        if ( this.isCompacted ) {
            int position;
            switch ( this.searchMode ) {
                case BINARY_SEARCH:
                    return ( Arrays.binarySearch ( this.cKeys, key ) >= 0 );
                case MPHF:
                    // A hash function returns some number even for a key that was never stored.
                    // The result is only a candidate slot, so it is range-checked and then
                    // compared with the stored key.
                    position = ( int ) this.keyPerfectHashFn.getLong ( ( long ) key );
                    break;
                case MWHCF:
                    position = ( int ) this.keyMWHCHashFn.getLong ( ( long ) key );
                    break;
                default:
                    position = -1;
                    break;
            }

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

    public boolean containsValue ( String value ) {

        if ( this.isCompacted ) {
            // The value function maps each stored value to its index in cValues, which is also the
            // index of its key in cKeys. An absent value gets an arbitrary number, hence the range
            // and equality checks.
            int position = ( int ) this.valuesMWHCHashFn.getLong ( value );

            if ( ( position < 0 ) || ( position >= size ( ) ) ) {
                return false;
            }
            else {
                return ( this.cValues.get ( position ).equals ( value ) );
            }
        }
        else {
            // Busqueda secuencial.
            return ( secSearchValue ( value ) >= 0 );
        }
    }

    @Override
    public String get ( Object k ) {
        return getByKey ( ( ( Integer ) k ).intValue ( ) );
    }

    public String getByKey ( int key ) {
        if ( this.isCompacted ) {
            int position;

            switch ( this.searchMode ) {

                case MPHF:
                    position = ( int ) this.keyPerfectHashFn.getLong ( ( long ) key );
                    break;

                case MWHCF:
                    position = ( int ) this.keyMWHCHashFn.getLong ( ( long ) key );
                    break;

                case BINARY_SEARCH:
                    position = Arrays.binarySearch ( this.cKeys, key );
                    break;

                default:
                    position = -1;
                    break;
            }

            // binarySearch returns a negative number on a miss, and the hash modes may return any
            // index. All three conditions must hold before cValues is read.
            if ( ( position < 0 ) || ( position >= this.cKeys.length ) || ( this.cKeys[position] != key ) ) {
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

    public Integer getByValue ( String value ) {
        Integer key;
        if ( this.isCompacted ) {
            int position = ( int ) this.valuesMWHCHashFn.getLong ( value );

            if ( ( position < 0 ) || ( position >= this.cValues.size ( ) ) || ( !this.cValues.get ( position ).equals ( value ) ) ) {
                key = null;
            }
            else {
                // The same index is valid in cKeys because compact() moves keys and values
                // together before building the value function.
                key = this.cKeys[position];
            }
        }
        else {
            // Busqueda secuencial
            int pos = secSearchValue ( value );
            if ( pos == -1 ) {
                key = null;
            }
            else {
                key = this.keys.get ( pos ).intValue ( );
            }
        }
        return key;
    }

    @Override
    public String put ( Integer key, String value ) {

        checkStatus ( "put" );

        // Repeated keys are stored as given. Before compaction, lookups return the latest put,
        // since the sequential search scans from the end.
        this.keys.add ( ( long ) key );
        this.values.add ( value );
        return null;
    }

    @Override
    public int size ( ) {
        if ( this.isCompacted ) {
            // After compaction keys is null, so the size must come from cKeys.
            return this.cKeys.length;
        }
        else {
            return this.keys.size ( );
        }
    }

    /**
     * Compacta la memoria de esta estructura al formato final, sin capacidad
     * adicional en la parte permutable.
     * <p>
     * Durante el proceso se sincronizan las claves y los valores por lo cual
     * puede tardar un poco. Despues de este metodo solo se pueden hacer
     * consultas, que usan arreglos estaticos. Se usa el modo de busqueda
     * actual (MWHCF por defecto).
     * 
     * @throws Exception
     *             si falla la construccion de las funciones de hash.
     */
    public void compact ( ) throws Exception {

        /* Se podan los arreglos. */
        this.keys.trimToSize ( );
        this.values.trimToSize ( );

        // The key step depends on searchMode. BINARY_SEARCH needs cKeys sorted ascending with no
        // repeats. MPHF needs each key at the slot its hash gives. MWHCF keeps the current order,
        // because an MWHC function built without values maps each key to its position in the list.
        switch ( this.searchMode ) {

            case BINARY_SEARCH:
                this.sortByKey ( );

                this.removeDuplicatedKeysSorted ( );
                break;

            case MPHF:

                // Repeated values are dropped before the keys are sorted, so the value function
                // built later sees distinct values and the key order set here survives.
                this.sortByValue ( );
                this.removeDuplicatedValuesSorted ( );

                this.sortByKey ( );
                this.removeDuplicatedKeysSorted ( );

                try {
                    this.keyPerfectHashFn = new MinimalPerfectHashFunction<Long> ( this.keys, TransformationStrategies.fixedLong ( ) );
                }
                catch ( IllegalArgumentException iae ) {
                    this.sortByKey ( );
                    this.removeDuplicatedKeysSorted ( );

                    this.keyPerfectHashFn = new MinimalPerfectHashFunction<Long> ( this.keys, TransformationStrategies.fixedLong ( ) );
                }

                // Optimización de posiciones las claves.
                for ( int i = 0; i < this.keys.size ( ); i++ ) {
                    // A minimal perfect hash maps n distinct keys onto 0..n-1 in no particular
                    // order. Each swap moves the entry at i into its own slot, where it stays, so
                    // the loop ends with cKeys[h(k)] == k. Example: if the entries at 0,1,2 hash
                    // to 2,0,1, swapping 0 with 2 and then 0 with 1 gives 0,1,2.
                    int position = ( int ) this.keyPerfectHashFn.getLong ( this.keys.get ( i ) );

                    while ( position != i ) {
                        swap ( position, i );
                        position = ( int ) this.keyPerfectHashFn.getLong ( this.keys.get ( i ) );
                    }
                }

                break;

            // Si falla MWHCF se ordena y se quitan duplicados.
            case MWHCF:

                try {
                    this.keyMWHCHashFn = new MWHCFunction<Long> ( this.keys, TransformationStrategies.fixedLong ( ) );
                }
                catch ( IllegalArgumentException iae ) {
                    // The build is retried once on the sorted, deduplicated keys. A second
                    // IllegalArgumentException propagates out of compact().
                    this.sortByKey ( );
                    this.removeDuplicatedKeysSorted ( );

                    this.keyMWHCHashFn = new MWHCFunction<Long> ( this.keys, TransformationStrategies.fixedLong ( ) );
                }
                break;
        }

        // Siempre se usa MWHCFunction para los valores.
        try {
            // Built last, after the keys are in their final order, so each value maps to the index
            // of its own entry.
            this.valuesMWHCHashFn = new MWHCFunction<String> ( this.values, TransformationStrategies.utf16 ( ) );
        }
        catch ( IllegalArgumentException iae ) {
            // Claves con el mismo valor: se deja una por valor, como en MPHF, y se compacta de nuevo.
            this.sortByValue ( );
            this.removeDuplicatedValuesSorted ( );
            this.compact ( );
            return;
        }

        // Se crea la estructura interna
        this.cKeys = this.keys.toArray ( new int[0] );
        this.cValues = new StringArray ( this.values.toArray ( new String[0] ) );

        this.isCompacted = true;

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
     * 
     * @see #sortByValue()
     */
    private void sortByKey ( ) {

        // With an empty list, quickSortByKey would read index 0 with fin = -1.
        if ( !this.isCompacted && !this.keys.isEmpty ( ) ) {
            // Este arreglo tiene las posiciones originales.
            int[] iniPos = new int[size ( )];
            for ( int ix = 0; ix < size ( ); ++ix ) {
                iniPos[ix] = ix;
            }
            quickSortByKey ( iniPos, 0, this.keys.size ( ) - 1 );
        }
    }

    /**
     * Ordena los valores.
     * 
     * Tiene en cuenta el orden original de los elementos para desempatar
     * valores iguales.
     * 
     * @see #sortByKey()
     */
    private void sortByValue ( ) {
        if ( !this.isCompacted && !this.values.isEmpty ( ) ) {
            // Este arreglo tiene las posiciones originales.
            int[] iniPos = new int[size ( )];
            for ( int ix = 0; ix < size ( ); ++ix ) {
                iniPos[ix] = ix;
            }
            quickSortByValue ( iniPos, 0, this.values.size ( ) - 1 );
        }
    }

    /**
     * Ordena las claves entre una posición inicial y final: pensado para uso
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
    private void quickSortByKey ( int[] iniPos, int sta, int fin ) {

        int ix = sta;
        int iy = fin;
        // Elements are ordered by key and then by their position before the sort (iniPos). No two
        // elements compare equal, and equal keys keep their prior relative order, which lets
        // duplicate removal keep the last entry of each run. Example: keys 5,3,5 become 3, then
        // the first 5, then the second 5.
        int piv = ( sta + ( ( fin - sta ) / 2 ) ); // Pivot.
        long pivot = this.keys.get ( piv );
        long inipiv = iniPos[piv];
        while ( ix < iy ) {
            // The Long from the list is unboxed, so the comparison is numeric.
            while ( ( this.keys.get ( ix ) < pivot ) || ( ( this.keys.get ( ix ) == pivot ) && ( iniPos[ix] < inipiv ) ) ) {
                ix++;
            }
            while ( ( this.keys.get ( iy ) > pivot ) || ( ( this.keys.get ( iy ) == pivot ) && ( iniPos[iy] > inipiv ) ) ) {
                iy--;
            }
            if ( ix <= iy ) {
                swap ( ix, iy );
                int tmp = iniPos[ix];
                iniPos[ix] = iniPos[iy];
                iniPos[iy] = tmp;
                ix++;
                iy--;
            }
        }
        if ( sta < iy ) {
            quickSortByKey ( iniPos, sta, iy );
        }
        if ( ix < fin ) {
            quickSortByKey ( iniPos, ix, fin );
        }
    }

    /**
     * Ordena los valores entre una posicion inicial y final: pensado para uso interno en quickSort.
     *
     * Tiene en cuenta el orden original de los elementos para desempatar
     * valores iguales.
     *
     * @param iniPos
     *            posiciones originales de los elementos.
     * @param sta posicion inicial
     * @param fin posicion final
     */

    private void quickSortByValue ( int[] iniPos, int sta, int fin ) {

        int ix = sta;
        int iy = fin;
        int piv = ( sta + ( ( fin - sta ) / 2 ) ); // Pivot.
        String pivot = this.values.get ( piv );
        long inipiv = iniPos[piv];
        while ( ix < iy ) {
            // Values must be non-null here, since compareTo is called on them. Ties are broken by
            // prior position, as in quickSortByKey.
            while ( ( this.values.get ( ix ).compareTo ( pivot ) < 0 ) || ( ( ( this.values.get ( ix ).compareTo ( pivot ) ) == 0 ) && ( iniPos[ix] < inipiv ) ) ) {
                ix++;
            }
            while ( ( this.values.get ( iy ).compareTo ( pivot ) > 0 ) || ( ( ( this.values.get ( iy ).compareTo ( pivot ) ) == 0 ) && ( iniPos[iy] > inipiv ) ) ) {
                iy--;
            }
            if ( ix <= iy ) {
                swap ( ix, iy );
                int tmp = iniPos[ix];
                iniPos[ix] = iniPos[iy];
                iniPos[iy] = tmp;
                ix++;
                iy--;
            }
        }
        if ( sta < iy ) {
            quickSortByValue ( iniPos, sta, iy );
        }
        if ( ix < fin ) {
            quickSortByValue ( iniPos, ix, fin );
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

        // List.set returns the element it replaced, so one nested call exchanges the two slots
        // without a temporary.
        this.keys.set ( indexA, this.keys.set ( indexB, this.keys.get ( indexA ) ) );
        this.values.set ( indexA, this.values.set ( indexB, this.values.get ( indexA ) ) );
    }

    /**
     * Remueve los valores repetidos.
     */
    private void removeDuplicatedValuesSorted ( ) {

        // Requires values sorted, so that equal values are adjacent. Each element shifts left by
        // the count of duplicates seen so far. Slot ix-1 is not overwritten before it is compared,
        // and the later element of a run overwrites the earlier one. Example: values a,a,b with
        // keys 1,2,3 become a→2, b→3.
        if ( this.values.size ( ) < 2 ) {
            return;
        }

        int bad = 0;

        for ( int ix = 1; ix < size ( ); ix++ ) {
            // Si el valor es igual al anterior, es duplicado.
            if ( this.values.get ( ix ).equals ( this.values.get ( ix - 1 ) ) ) {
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

    /**
     * Remueve las keys repetidas.
     */
    private void removeDuplicatedKeysSorted ( ) {

        // Requires keys sorted. The last entry of each run of equal keys survives. Example: keys
        // 5,5,7 with values x,y,z become 5→y, 7→z.
        if ( this.keys.size ( ) < 2 ) {
            return;
        }

        int bad = 0;

        for ( int ix = 1; ix < size ( ); ix++ ) {
            // Si la key es igual a la anterior, es duplicado.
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

    private int secSearchValue ( String value ) {

        // Scanning from the end makes the latest put of a repeated value win. A null argument
        // matches a stored null.
        for ( int ix = this.size ( ) - 1; ix >= 0; --ix ) {
            //la búsqueda se realiza comparando el value dado y a los contenidos en el array de valores
            if ( this.values.get ( ix ) == null ? value == null : this.values.get ( ix ).equals ( value ) ) {
                return ix;
            }
        }
        return -1;
    }

    /**
     * Busqueda secuencial de la key dada. (Este metodo se usa mientras el
     * mapa no esta compactado).
     * 
     * @param key
     *            el key de este mapa que se buscara.
     * @return la posicion del key en este mapa o -1 si no se encontro.
     */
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
    public Set<Map.Entry<Integer, String>> entrySet ( ) {
        throw new UnsupportedOperationException ( "Not supported yet." );
    }

    @Override
    public Set<Integer> keySet ( ) {
        // Returns a new set each call. Repeated keys from before compaction collapse into one
        // element.
        Set<Integer> keySet = new HashSet<> ( );
        if ( isCompacted ) {
            for ( int i = 0; i < this.cKeys.length; i++ ) {
                keySet.add ( this.cKeys[i] );
            }
        }
        else {
            for ( Long key : this.keys ) {
                keySet.add ( key.intValue ( ) );
            }
        }
        return keySet;
    }

    public Set<String> valueSet ( ) {
        Set<String> valueSet = new HashSet<> ( );
        if ( isCompacted ) {
            for ( int i = 0; i < this.cValues.size ( ); i++ ) {
                valueSet.add ( this.cValues.get ( i ) );
            }
        }
        else {
            for ( String value : this.values ) {
                valueSet.add ( value );
            }
        }
        return valueSet;
    }

    @Override
    public void compact ( SearchMode mode ) throws Exception {
        // The mode must be set before compact() runs, since the key step depends on it. Once
        // compacted, this check throws IllegalStateException.
        checkStatus ( COMPACT_STATUS );

        this.searchMode = mode;
        compact ( );
    }

}
