package com.lorneza.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.lorneza.retrofit.model.ModelFragment

/**
 * One page per ModelFragment, titled with its title (for TabLayout.setupWithViewPager).
 */
class ModelFragmentAdapter(fragmentManager: FragmentManager, private val fragments: ArrayList<ModelFragment>) :
        FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment = fragments[position].fragment!!

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = fragments[position].title
}
