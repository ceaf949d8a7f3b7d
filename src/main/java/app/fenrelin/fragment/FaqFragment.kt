/*
 * Shows the FAQ screen by reading a JSON list from Cache, parsing it with Gson into FAQ items and
 * handing them to ItemFaqAdapter. When the cached string is null or empty, the list shows a single
 * fixed entry instead. The view binding is set in onCreateView, is used in onViewCreated and is
 * cleared in onDestroyView.
 */
package app.fenrelin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.media3.common.util.UnstableApi

import app.fenrelin.adapter.ItemFaqAdapter
import app.fenrelin.databinding.FragmentFaqBinding
import app.fenrelin.model.FaqItemModal.FaqItem
import app.fenrelin.utils.Cache

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

@UnstableApi
class FaqFragment : Fragment() {
    private var _binding: FragmentFaqBinding? = null

    /**
     * Throws if used before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentFaqBinding.inflate(inflater, container, false)
        // Raises the back button so it is drawn above the list.
        binding.fabBack.bringToFront()
        binding.fabBack.setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val result = Cache.getFaqList()
        // A null or empty cache string skips parsing and takes the fixed-entry branch.
        if (result != null && result != "") {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // FaqItem objects instead of generic maps.
            val type =
                object : TypeToken<List<FaqItem>?>() {}.type
            val itemList =
                Gson().fromJson<ArrayList<FaqItem>>(result, type)
            binding.recyclerView.adapter = ItemFaqAdapter(requireActivity(), itemList)
        }
        else {
            // Builds a one-item list, so the screen still shows a row without cached data.
            val itemList = arrayListOf<FaqItem>()
            itemList.add(object : FaqItem() {}.apply { this.title = "123"; this.text = "456" })
            binding.recyclerView.adapter = ItemFaqAdapter(requireActivity(), itemList)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no reference to the destroyed view hierarchy.
        _binding = null
    }
}
