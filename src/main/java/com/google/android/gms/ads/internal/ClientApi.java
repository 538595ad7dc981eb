/*
 * Builds the ad components the client API asks for, one override per kind of component. Each
 * method first unwraps its IObjectWrapper arguments with ObjectWrapper.unwrap and casts them to
 * the Android type it needs. Most methods then pass the context, versionInfo and tag to a static
 * call on f9. They either take a finished component from the result, or take a builder from it,
 * set values on that builder, build it and return one of its products. The class holds no fields,
 * so calls share no state here and need no set order; zzc and zzm are the only methods that choose
 * between results.
 */
package com.google.android.gms.ads.internal;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.client.zzbq;
import com.google.android.gms.ads.internal.client.zzbu;
import com.google.android.gms.ads.internal.client.zzcd;
import com.google.android.gms.ads.internal.client.zzco;
import com.google.android.gms.ads.internal.client.zzdj;
import com.google.android.gms.ads.internal.client.zzq;
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;
import com.google.android.gms.ads.internal.overlay.zzac;
import com.google.android.gms.ads.internal.overlay.zzae;
import com.google.android.gms.ads.internal.overlay.zzaf;
import com.google.android.gms.ads.internal.overlay.zzy;
import com.google.android.gms.internal.ads.b20;
import com.google.android.gms.internal.ads.et0;
import com.google.android.gms.internal.ads.f9;
import com.google.android.gms.internal.ads.g91;
import com.google.android.gms.internal.ads.l71;
import com.google.android.gms.internal.ads.u;
import com.google.android.gms.internal.ads.u11d5ud1u3a0aiu146dDu3585Tu1410ue5u1844uddu3b86ufbu3116lu38f7nu1624ucfu1d6fue2u2ca2Ou30a9yu123fue3u1a45Qu3b38ucbu1461Nu3f04uc1u1fafju2cb1uc8u1110au1523ue7u36f3qu2c47ru1486Eu35afudau30c3ue0u18b5uf8u1fc8Vu12cfMu15deudfu1d50hu3f44uf1;
import com.google.android.gms.internal.ads.u131eue6u1313Fu1d16ue9u35b6ud1u3f16iu3ac3Du3031Tu3cf2ue5u3c24uddu35c4ufbu16a4lu1492nu34feucfu3b7aue2;
import com.google.android.gms.internal.ads.u13bbueeu1d6eGu3d96ue8u2c83uf2u3771du3823Hu3082Zu3509uc3u1690uc0u3157ud0u1d02uaau1070Ju3e94Ru1445ud5u1344ku393dIu3b55cu2dc3uf4u3fb9zu1a15ufau3b56uf0u3c2ffu1e98Uu3eccud6;
import com.google.android.gms.internal.ads.u1c7bSu1fe9Ku3135ud2u2c75Wu165epu1306uu183fmu19a2udeu35efuccu3a17Pu1c08uc7u126fufeu3d4dLu106fuebu3695Yu2c8aueeu3a04Gu1ef2ue8u37aauf2u1a33du2d40Hu1114Zu167fuc3u3ca0uc0u2d89ud0u1a2cuaau3755Ju3affRu3b6aud5u14d0ku1652Iu34f6c;
import com.google.android.gms.internal.ads.u1d8dEu3a20udau3dcaue0u3e5fuf8u3de5Vu1352Mu3669udfu3738hu15afuf1u35fdueau11cbuc6u1913ue1u30f8uc5u1872ud4u1516Xu3b4aucdu3827uc4u13a4ud9u3167su1100ud3u3434bu3abduf5u14d6Cu3801uc2u1343udcu3051uecu2d32ou1e6eeu1612ufdu1ec4xu1a39vu14c8ubau1f81;
import com.google.android.gms.internal.ads.u2c94udau3d59ue0u2d5duf8u3fa8Vu1339Mu313audfu1123hu1e85uf1u37daueau3150uc6u3e66ue1u3054uc5u183bud4;
import com.google.android.gms.internal.ads.u30d0ucdu3d8euc4u39edud9u3da5su34f8ud3u34c8bu36b9uf5u3d28Cu1c02uc2u1d1dudcu3952uecu30a2ou142aeu1230ufdu1139xu37ccv;
import com.google.android.gms.internal.ads.u310dufau15c3uf0u1791fu3e9bUu3935ud6u1b97ue6u3161Fu1655ue9u3ecaud1u3f7aiu34c2Du2d46Tu1320ue5u3156udd;
import com.google.android.gms.internal.ads.u37e3ku1a23Iu1d8bcu2da2uf4u10f5zu315eufau3dacuf0u2d82fu1fb9Uu1389ud6u1691ue6u3753Fu10f4ue9u3a92ud1u2dd4iu391dDu1703Tu11adue5u3d12uddu34c0ufbu16e2lu3446nu3858ucfu1473ue2u31f6Ou10bcyu1d3bue3u3538Qu35a0ucbu2c7fNu374buc1u3121j;
import com.google.android.gms.internal.ads.u3b56uefu3c2fuf6u1e98gu3eccufcu314aucau3709ub5u3c61Su2091Ku1905ud2u2caeWu1eb6pu2d4auu1602mu36e1udeu3cdduccu394cP;
import com.google.android.gms.internal.ads.u3c97ue9u3c33ud1u11b5iu1358Du34d5Tu3854ue5u3b73uddu3bb3ufbu36c5lu3982nu35b2ucfu2c30ue2u15f9Ou38f3yu358fue3u14eaQu3e7aucbu3ad5Nu1227uc1u196dju1c07uc8u1860au38bfue7u1f7dqu38d1r;
import com.google.android.gms.internal.ads.w51;
import com.google.android.gms.internal.ads.wa1;
import com.google.android.gms.internal.ads.x51;
import com.google.android.gms.internal.ads.yb0;
import com.google.android.gms.internal.ads.z10;
import com.google.android.gms.internal.ads.zzchu;

import dynamic.wrapper.IObjectWrapper;
import dynamic.wrapper.ObjectWrapper;

import java.util.HashMap;

/**
 * Creates the ad components requested through the client API.
 */
public class ClientApi extends zzcd {

  /**
   * Passes the unwrapped context to f9 twice: once in the static call with versionInfo and tag,
   * and once straight into the et0 constructor next to adUnitId.
   */
  @Override
  public final zzbq zzb(IObjectWrapper context, String adUnitId,
                        u131eue6u1313Fu1d16ue9u35b6ud1u3f16iu3ac3Du3031Tu3cf2ue5u3c24uddu35c4ufbu16a4lu1492nu34feucfu3b7aue2 versionInfo,
                        int tag) {
    // The cast throws ClassCastException if the wrapped object is not a Context, and the same
    // holds for every unwrap-and-cast in this class.
    Context applicationContext = (Context) ObjectWrapper.unwrap(context);
    return new et0(f9.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(applicationContext,
        versionInfo, tag), applicationContext, adUnitId);
  }

  /**
   * Builds one request from the unit id and context, then returns one of its two products
   * depending on where tag falls against a configured integer.
   */
  @Override
  public final zzbu zzc(IObjectWrapper context, zzq adSize,
                        String adUnitId,
                        u131eue6u1313Fu1d16ue9u35b6ud1u3f16iu3ac3Du3031Tu3cf2ue5u3c24uddu35c4ufbu16a4lu1492nu34feucfu3b7aue2 versionInfo,
                        int tag) {
    Context applicationContext = (Context) ObjectWrapper.unwrap(context);
    w51 adRequestBuilder = f9.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(applicationContext, versionInfo, tag)
        .ᗔfᚌUḢÖሊæ㣚Fሼé㞀Ñᘛi㩋D㬓TㄘåឣÝ㚣û㘩lᛒn㛔ÏሴâⲠO㵃yⴾã㨲QሺË();
    // Both the ad unit id and the context are set on the builder before zzc() turns it into the
    // x51 request that the branch below reads from.
    adRequestBuilder.zza(adUnitId);
    adRequestBuilder.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(applicationContext);
    x51 adRequest = adRequestBuilder.zzc();
    // The flag value sets the threshold that decides which component is returned.
    u1c7bSu1fe9Ku3135ud2u2c75Wu165epu1306uu183fmu19a2udeu35efuccu3a17Pu1c08uc7u126fufeu3d4dLu106fuebu3695Yu2c8aueeu3a04Gu1ef2ue8u37aauf2u1a33du2d40Hu1114Zu167fuc3u3ca0uc0u2d89ud0u1a2cuaau3755Ju3affRu3b6aud5u14d0ku1652Iu34f6c flag =
        u3c97ue9u3c33ud1u11b5iu1358Du34d5Tu3854ue5u3b73uddu3bb3ufbu36c5lu3982nu35b2ucfu2c30ue2u15f9Ou38f3yu358fue3u14eaQu3e7aucbu3ad5Nu1227uc1u196dju1c07uc8u1860au38bfue7u1f7dqu38d1r.ᔘC㦍Â㳇Üⴊì㴞oẵe㗫ýᡀx㶚v㾥ºなù㲴ä㯳í㮨Îᡵልₙᾛ㘗ᖙ;
    // The configured value is cast to Integer and unboxed, so a null value throws
    // NullPointerException and a value of another type throws ClassCastException. For a threshold
    // of 5, a tag of 5 or 6 returns zzb() and a tag of 4 returns zza(); equality counts as
    // reaching the threshold.
    if (tag >= ((Integer) zzba.zzc()
        .ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(flag)).intValue()) {
      return adRequest.zzb();
    }
    return adRequest.zza();
  }

  /**
   * Follows the same steps as zze, but with the l71 builder from a different method on the f9
   * result. It sets the context, size and unit id, builds with zzd() and returns that result's
   * zza().
   */
  @Override
  public final zzbu zzd(IObjectWrapper context, zzq adSize,
                        String adUnitId,
                        u131eue6u1313Fu1d16ue9u35b6ud1u3f16iu3ac3Du3031Tu3cf2ue5u3c24uddu35c4ufbu16a4lu1492nu34feucfu3b7aue2 versionInfo,
                        int tag) {
    Context applicationContext = (Context) ObjectWrapper.unwrap(context);
    l71 builder = f9.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(applicationContext, versionInfo, tag)
        .ᝫüᑧÊ㚓µᘶSℭKᦅÒ㷤W㬌p㨍u㔴mⅪÞ㗝Ì㐐P㒴Ç㷡þ㿮L㨶ë㯎YᏞî㴂G㹋è㒗òኄdⲗH㒃ZⱋÃ㾈À㮦Ðᣞª㲖JᏱR㕁Õ();
    builder.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(applicationContext);
    builder.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(adSize);
    builder.zzb(adUnitId);
    return builder.zzd().zza();
  }

  /**
   * Matches zzd step for step, but uses the g91 builder from yet another method on the f9 result,
   * so the two produce different component types behind the same zzbu return type.
   */
  @Override
  public final zzbu zze(IObjectWrapper context, zzq adSize,
                        String adUnitId,
                        u131eue6u1313Fu1d16ue9u35b6ud1u3f16iu3ac3Du3031Tu3cf2ue5u3c24uddu35c4ufbu16a4lu1492nu34feucfu3b7aue2 versionInfo,
                        int tag) {
    Context applicationContext = (Context) ObjectWrapper.unwrap(context);
    g91 builder = f9.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(applicationContext, versionInfo, tag)
        .ⲑé㭰Ñ㓵i㷝D㥹TᖆåዑÝᔋû㙜lᄮnᛍÏᨅâボOᮾy㟼ã㜜QᦥË㥫NᵆÁဦjⅶÈ㜇aᒢçᚹqኖr();
    builder.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(applicationContext);
    builder.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(adSize);
    builder.zzb(adUnitId);
    return builder.zzd().zza();
  }

  /**
   * Skips f9 and builds zzs directly. It takes no versionInfo, so it makes its own zzchu from the
   * literal 224400000, the caller's tag and two fixed booleans. zzi passes the same literal to
   * b20.
   */
  @Override
  public final zzbu zzf(IObjectWrapper context, zzq adSize,
      String adUnitId, int tag) {
    return new zzs((Context) ObjectWrapper.unwrap(context),
        adSize, adUnitId, new zzchu(224400000, tag, true, false));
  }

  @Override
  public final zzco zzg(IObjectWrapper context, int tag) {
    // This method receives no versionInfo, so it passes null in that position to the f9 call
    // together with the context and tag.
    return f9.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô((Context) ObjectWrapper.unwrap(context), null,
        tag).ቈÁዸjᰣÈኡa㦆çᯋq㑁rᐯEἵÚὯàጄøჀV();
  }

  /**
   * Returns the product of a single call on the f9 result, with no builder step in between.
   */
  @Override
  public final zzdj zzh(IObjectWrapper context,
                        u131eue6u1313Fu1d16ue9u35b6ud1u3f16iu3ac3Du3031Tu3cf2ue5u3c24uddu35c4ufbu16a4lu1492nu34feucfu3b7aue2 versionInfo,
                        int tag) {
    return f9.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô((Context) ObjectWrapper.unwrap(context), versionInfo,
        tag).㖫Tᦄå㹒Ýᥴû㴧l㧅n㶙Ï㜕â㘫OṬy㙵ãဥQ㐜ËᢅN㩘ÁᯔjፙÈ㙅a();
  }

  /**
   * Both wrappers must hold FrameLayout instances, or the casts throw. The fixed 224400000 goes to
   * b20 as its third argument.
   */
  @Override
  public final u2c94udau3d59ue0u2d5duf8u3fa8Vu1339Mu313audfu1123hu1e85uf1u37daueau3150uc6u3e66ue1u3054uc5u183bud4 zzi(
      IObjectWrapper context,
      IObjectWrapper adViewFragment) {
    return new b20((FrameLayout) ObjectWrapper.unwrap(context),
        (FrameLayout) ObjectWrapper.unwrap(adViewFragment), 224400000);
  }

  /**
   * Unwraps one View and two raw HashMaps and hands them to z10 in argument order. Entries in the
   * maps are not checked here, so their key and value types depend only on what the caller
   * wrapped.
   */
  @Override
  public final u30d0ucdu3d8euc4u39edud9u3da5su34f8ud3u34c8bu36b9uf5u3d28Cu1c02uc2u1d1dudcu3952uecu30a2ou142aeu1230ufdu1139xu37ccv zzj(
      IObjectWrapper context,
      IObjectWrapper impressionView,
      IObjectWrapper clickableViews) {
    return new z10(
        (View) ObjectWrapper.unwrap(context),
        (HashMap) ObjectWrapper.unwrap(impressionView),
        (HashMap) ObjectWrapper.unwrap(clickableViews));
  }

  /**
   * Takes a builder from the f9 result and sets the context and the given listener on it. It then
   * builds with zzc() and returns that result's zzd().
   */
  @Override
  public final u37e3ku1a23Iu1d8bcu2da2uf4u10f5zu315eufau3dacuf0u2d82fu1fb9Uu1389ud6u1691ue6u3753Fu10f4ue9u3a92ud1u2dd4iu391dDu1703Tu11adue5u3d12uddu34c0ufbu16e2lu3446nu3858ucfu1473ue2u31f6Ou10bcyu1d3bue3u3538Qu35a0ucbu2c7fNu374buc1u3121j zzk(
      IObjectWrapper context,
      u131eue6u1313Fu1d16ue9u35b6ud1u3f16iu3ac3Du3031Tu3cf2ue5u3c24uddu35c4ufbu16a4lu1492nu34feucfu3b7aue2 versionInfo,
      int tag,
      u1d8dEu3a20udau3dcaue0u3e5fuf8u3de5Vu1352Mu3669udfu3738hu15afuf1u35fdueau11cbuc6u1913ue1u30f8uc5u1872ud4u1516Xu3b4aucdu3827uc4u13a4ud9u3167su1100ud3u3434bu3abduf5u14d6Cu3801uc2u1343udcu3051uecu2d32ou1e6eeu1612ufdu1ec4xu1a39vu14c8ubau1f81 adListener) {
    Context applicationContext = (Context) ObjectWrapper.unwrap(context);
    yb0 builder = f9.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(applicationContext, versionInfo, tag)
        .ᘢÌẄP㪛ÇᅶþᅺLⴄëቴY㢤îヰG㬉è㴜ò㘥d㯒H㫺ZᬅÃ㝬ÀᦏÐᢓªớJ();
    builder.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(applicationContext);
    builder.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(adListener);
    return builder.zzc().zzd();
  }

  /**
   * Like zzh, returns a component straight from one method on the f9 result, with the context,
   * versionInfo and tag as its only inputs.
   */
  @Override
  public final u13bbueeu1d6eGu3d96ue8u2c83uf2u3771du3823Hu3082Zu3509uc3u1690uc0u3157ud0u1d02uaau1070Ju3e94Ru1445ud5u1344ku393dIu3b55cu2dc3uf4u3fb9zu1a15ufau3b56uf0u3c2ffu1e98Uu3eccud6 zzl(
      IObjectWrapper context,
      u131eue6u1313Fu1d16ue9u35b6ud1u3f16iu3ac3Du3031Tu3cf2ue5u3c24uddu35c4ufbu16a4lu1492nu34feucfu3b7aue2 versionInfo,
      int tag) {
    return f9.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô((Context) ObjectWrapper.unwrap(context), versionInfo,
        tag).㥲âមO㤳yᚶã㼢Q㐫ËឪN㛢ÁᶩjⰙÈᑑaᯓç㓛qዜr㒢EសÚ㯣à㗕ø㩻VᡌMᒥß㿓h();
  }

  /**
   * Chooses an overlay implementation for the Activity from the AdOverlayInfoParcel that
   * AdOverlayInfoParcel.zza reads from the activity's launch intent.
   */
  @Override
  public final u11d5ud1u3a0aiu146dDu3585Tu1410ue5u1844uddu3b86ufbu3116lu38f7nu1624ucfu1d6fue2u2ca2Ou30a9yu123fue3u1a45Qu3b38ucbu1461Nu3f04uc1u1fafju2cb1uc8u1110au1523ue7u36f3qu2c47ru1486Eu35afudau30c3ue0u18b5uf8u1fc8Vu12cfMu15deudfu1d50hu3f44uf1 zzm(
      IObjectWrapper context) {
    // The wrapped object must be an Activity rather than any Context, because the intent is read
    // from it on the next line.
    Activity activity = (Activity) ObjectWrapper.unwrap(context);
    AdOverlayInfoParcel adOverlay = AdOverlayInfoParcel.zza(activity.getIntent());
    // An intent that yields no parcel gets the same overlay, overlay.zzt, as an unknown zzk value.
    if (adOverlay == null) {
      return new com.google.android.gms.ads.internal.overlay.zzt(activity);
    }
    // Values 1 to 5 each map to one overlay class, and every other value, including 0 and
    // negatives, falls to the default. For example, zzk of 4 gives zzy, the only choice that also
    // gets the parcel itself, while zzk of 7 gives zzt.
    switch (adOverlay.zzk) {
      case 1:
        return new com.google.android.gms.ads.internal.overlay.zzs(activity);
      case 2:
        return new zzae(activity);
      case 3:
        return new zzaf(activity);
      case 4:
        return new zzy(activity, adOverlay);
      case 5:
        return new zzac(activity);
      default:
        return new com.google.android.gms.ads.internal.overlay.zzt(activity);
    }
  }

  /**
   * Takes the wa1 builder through the same method as zzo but sets only the context. It then
   * returns zzb() of the built result, where zzo returns zza().
   */
  @Override
  public final u3b56uefu3c2fuf6u1e98gu3eccufcu314aucau3709ub5u3c61Su2091Ku1905ud2u2caeWu1eb6pu2d4auu1602mu36e1udeu3cdduccu394cP zzn(
      IObjectWrapper context,
      u131eue6u1313Fu1d16ue9u35b6ud1u3f16iu3ac3Du3031Tu3cf2ue5u3c24uddu35c4ufbu16a4lu1492nu34feucfu3b7aue2 versionInfo,
      int tag) {
    // The context is passed twice: once to the f9 call and once to the builder's own setter.
    Context applicationContext = (Context) ObjectWrapper.unwrap(context);
    wa1 builder = f9.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(applicationContext, versionInfo, tag)
        .㞷ÌᬨPỌÇὨþⵎL㸺ë㙐Y㐰îᡆG㙱èᑂò㕡dᨯH㘡Z㨇Ã㙌ÀὪÐⴌªᴃJ㘦R㑭Õ㨫k();
    builder.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(applicationContext);
    return builder.zzc().zzb();
  }

  /**
   * Sets both the context and the ad unit id on a wa1 builder, builds with zzc() and returns zza()
   * of that result.
   */
  @Override
  public final u310dufau15c3uf0u1791fu3e9bUu3935ud6u1b97ue6u3161Fu1655ue9u3ecaud1u3f7aiu34c2Du2d46Tu1320ue5u3156udd zzo(
      IObjectWrapper context,
      String adUnitId,
      u131eue6u1313Fu1d16ue9u35b6ud1u3f16iu3ac3Du3031Tu3cf2ue5u3c24uddu35c4ufbu16a4lu1492nu34feucfu3b7aue2 versionInfo,
      int tag) {
    Context applicationContext = (Context) ObjectWrapper.unwrap(context);
    wa1 builder = f9.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(applicationContext, versionInfo, tag)
        .㞷ÌᬨPỌÇὨþⵎL㸺ë㙐Y㐰îᡆG㙱èᑂò㕡dᨯH㘡Z㨇Ã㙌ÀὪÐⴌªᴃJ㘦R㑭Õ㨫k();
    builder.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô(applicationContext);
    builder.zza(adUnitId);
    return builder.zzc().zza();
  }

  /**
   * Returns a component of type u straight from one method on the f9 result, built from the
   * unwrapped context, versionInfo and tag.
   */
  @Override
  public final u zzp(IObjectWrapper context,
      u131eue6u1313Fu1d16ue9u35b6ud1u3f16iu3ac3Du3031Tu3cf2ue5u3c24uddu35c4ufbu16a4lu1492nu34feucfu3b7aue2 versionInfo,
      int tag) {
    return f9.ᓖq㠁rፃEけÚⴲàṮøᘒVỄMᨹßᓈhᾁñዥê㻀Æ㨿áẢÅ㸏Ô((Context) ObjectWrapper.unwrap(context), versionInfo,
        tag).㐗àሏøㄞV㛕MὫßᄈh㒡ñᶈêἊÆᆙáⱶÅ㰋Ô㷘XᏁÍㆬÄ㒼Ù㙉s㿢ÓᴆbᅳõኔCⴖÂᘜÜㄳì();
  }
}
