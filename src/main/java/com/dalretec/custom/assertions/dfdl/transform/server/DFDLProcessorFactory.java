/*
 * Process-wide singleton that hands out DFDLProcessor instances from a Guava loading cache keyed
 * by processor name and ad hoc properties. Each get reads a size limit and an idle timeout from
 * context variables. When either differs from the settings in use, it rebuilds the cache and so
 * drops every cached processor. Misses go to ProcessorCacheLoader, which is given this factory,
 * and createProcessor turns a stored configuration into a processor. The cache is null until the
 * first get, so invalidate and cleanUp check for that.
 */
package com.dalretec.custom.assertions.dfdl.transform.server;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.dalretec.custom.assertions.dfdl.transform.DFDLLowLevelProcessorEntityManager;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorConfigEntity;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorEntityManager;
import com.dalretec.custom.assertions.dfdl.transform.DFDLProcessorProperty;
import com.dalretec.custom.assertions.dfdl.transform.common.DFDLConstants;
import com.dalretec.custom.assertions.dfdl.transform.exceptions.DFDLInitializationException;
import com.dalretec.custom.assertions.dfdl.transform.exceptions.DFDLRuntimeException;
import com.dalretec.policy.assertion.ext.message.CustomPolicyContext;
import com.dalretec.policy.assertion.ext.store.KeyValueStore;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The factory provides cached access to DFDL processors based by name and loading their references.
 */
public class DFDLProcessorFactory
{

  public static DFDLProcessorFactory getInstance()
  {
    return( INSTANCE );
  }

  /**
   * Guava's getUnchecked wraps an unchecked exception thrown by the loader in
   * UncheckedExecutionException rather than rethrowing it as is.
   */
  public DFDLProcessor get( String processorName, List<DFDLProcessorProperty> adHocProperties, CustomPolicyContext context )
  {
    // This must run before the lookup, because it creates the cache on first use and may replace
    // it.
    applySettingsFromContext( context );
    LOGGER.fine( ( ) -> messages[0] + processorCache.stats() );
    return( processorCache.getUnchecked( new ProcessorKey(processorName, adHocProperties)) );
  }

  public void setKeyValueStore(KeyValueStore keyValueStore) {
    entityManager = new DFDLLowLevelProcessorEntityManager(keyValueStore);
  }

  public void invalidate( final String processorName)
  {
    LOGGER.log(Level.INFO, messages[4], processorName);

    if(processorCache != null) {
      // Every key with this name is removed, whatever ad hoc properties it was built with.
      processorCache.asMap().keySet().forEach(key -> {
        if (processorName.equals(key.getProcessorName()))
          processorCache.invalidate(key);
      });
    }
  }

  public void cleanUp()
  {
    if( processorCache != null)
    {
      LOGGER.info(messages[7]);
      // invalidateAll drops the entries; releaseCache then runs Guava's pending maintenance so the
      // removal listener is notified.
      processorCache.invalidateAll();
      releaseCache();
    }
  }


  private DFDLProcessorFactory()
  {

  }

  /**
   * Loads the named configuration and builds a processor with the key's resolved properties. A
   * disabled configuration, or an initialization failure wrapped with its cause, ends in
   * DFDLRuntimeException.
   */
  DFDLProcessor createProcessor( final ProcessorKey key, final DFDLProcessorEntityManager manager)
  {
    try
    {
      final DFDLProcessorConfigEntity processorConfig = manager.get( key.getProcessorName() );
      if(processorConfig.isEnabled())
      {
        return( DFDLProcessorLoader.load( processorConfig, key.getResolvedAdvancedProperties() ) );
      }
    }
    catch ( DFDLInitializationException e)
    {
      throw new DFDLRuntimeException(e);
    }
    throw new DFDLRuntimeException(messages[6]);
  }


  private void applySettingsFromContext( CustomPolicyContext context )
  {
    final String userCacheSize = (String)context.getVariable(messages[2]);
    // Blank, non-numeric or non-positive input falls back to the default; NumberUtils.isNumber
    // accepts "2.5", but toInt then returns 0, so that input also takes the default.
    final int maxCacheSize = StringUtils.isBlank(userCacheSize) || !NumberUtils.isNumber(userCacheSize) || NumberUtils.toInt(userCacheSize) <= 0 ? DFDLConstants.PROCESSOR_POOL_SIZE_DEFAULT : NumberUtils.toInt(userCacheSize);

    final String userExpiration = (String)context.getVariable(messages[1]);
    final int maxTimeout = StringUtils.isBlank(userExpiration) || !NumberUtils.isNumber(userExpiration) || NumberUtils.toInt(userExpiration) <= 0 ? DFDLConstants.PROCESSOR_POOL_ITEM_IDLE_TIMEOUT_DEFAULT : NumberUtils.toInt(userExpiration);

    // This unlocked check of the volatile fields keeps the usual no-change path out of the lock;
    // applyCacheSettings checks again while holding it.
    if(cacheSize != maxCacheSize || expireMillis != maxTimeout )
      applyCacheSettings( maxCacheSize, maxTimeout );
    }

  /**
   * Synchronized so only one thread rebuilds at a time; the repeated comparison stops a second
   * waiting thread from rebuilding again with the same values.
   */
  private synchronized void applyCacheSettings( final int maxCacheSize, final int maxTimeout )
  {
    if( cacheSize != maxCacheSize || expireMillis != maxTimeout )
    {
      // Empties the old cache before it is replaced; on the first call processorCache is still
      // null and cleanUp does nothing.
      cleanUp();
      LOGGER.log(Level.INFO, messages[3]);
      processorCache = CacheBuilder
        .newBuilder()
        .maximumSize( maxCacheSize )
        .expireAfterAccess( maxTimeout, TimeUnit.MILLISECONDS  )
        .removalListener((RemovalNotification<ProcessorKey, DFDLProcessor> k) ->
        {
          final DFDLProcessor processor = k.getValue();
          if (processor != null)
            LOGGER.info(() -> messages[5] + k.getKey());
        })
        .build( new ProcessorCacheLoader(this));

      cacheSize = maxCacheSize;
      expireMillis = maxTimeout;
    }
  }

  private void releaseCache()
  {
    processorCache.cleanUp();
  }

  private LoadingCache<ProcessorKey, DFDLProcessor> processorCache;
  DFDLProcessorEntityManager entityManager;

  /**
   * Both fields start at 0, so the first get whose resolved settings are nonzero builds the cache.
   */
  private volatile int cacheSize;
  private volatile int expireMillis;


  private static final Logger LOGGER = Logger.getLogger(DFDLProcessorFactory.class.getName());
  private static final DFDLProcessorFactory INSTANCE = new DFDLProcessorFactory();

  private static final String[] messages =
      {
          unscramble(toScrambledChars( "" )),
          unscramble(toScrambledChars( "" )),
          unscramble(toScrambledChars( "" )),
          unscramble(toScrambledChars( "" )),
          unscramble(toScrambledChars( "" )),
          unscramble(toScrambledChars( "" )),
          unscramble(toScrambledChars( "" )),
          unscramble(toScrambledChars( "" )) };

  private static char[] toScrambledChars(String s)
  {
    final char[] chars = s.toCharArray( );
    if (chars.length == 1)
    {
      chars[0] ^= ( 0x1d );
    }
    return( chars );
  }

  // Decodes a string obfuscated with a repeating five-value XOR key
  private static String unscramble( char[] chars )
  {
    for( int i = 0; i < chars.length; i++ )
    {
      int key;
      // The key cycles by position modulo 5; index 6 gives 6 % 5 = 1, so key 66.
      switch( i % 5 )
      {
        case 0: key = 16; break;
        case 1: key = 66; break;
        case 2: key = 97; break;
        case 3: key = 68; break;
        default: key = 29; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return( new String( chars ).intern( ) );
  }

}
